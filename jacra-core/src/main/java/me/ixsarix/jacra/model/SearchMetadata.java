/*
 * Maps each search column to the JPA attribute to filter on, and to the function that turns a
 * search string into a query value, with the choice depending on the kind of operation. A
 * ColumnOperations constant picks one getter from AttributeHolder and the matching getter from
 * ValueExtractorHolder. So attributeByOperation and extractValue, called with the same operation,
 * yield a matching attribute and value pair. Most columns use one attribute and one converter for
 * every operation, while the three version columns compare on a separate Internal attribute with
 * parsed version values.
 */
package me.ixsarix.jacra.model;

import java.util.Date;
import java.util.function.Function;

import javax.persistence.metamodel.SingularAttribute;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportEntity_;
import me.ixsarix.jacra.utils.QueryUtils;
import me.ixsarix.jacra.utils.VersionParserUtils;

import org.joda.time.DateTime;

public enum SearchMetadata {
	REPORT_ID(new AttributeHolder(ReportEntity_.reportId),
			new ValueExtractorHolder(SearchMetadata::identity)),
	/**
	 * For COMPARISON, APP_VERSION_CODE resolves to appVersionCodeInternal and converts the input
	 * with toVersion. EQUALITY and OTHER use the text attribute appVersionCode and pass the input
	 * unchanged.
	 */
	APP_VERSION_CODE(
			new AttributeHolder(ReportEntity_.appVersionCode,
					ReportEntity_.appVersionCode,
					ReportEntity_.appVersionCodeInternal),
			new ValueExtractorHolder(SearchMetadata::identity,
					SearchMetadata::identity, SearchMetadata::toVersion)),
	APP_VERSION_NAME(
			new AttributeHolder(ReportEntity_.appVersionName,
					ReportEntity_.appVersionName,
					ReportEntity_.appVersionNameInternal),
			new ValueExtractorHolder(SearchMetadata::identity,
					SearchMetadata::identity, SearchMetadata::toVersion)),
	PACKAGE_NAME(new AttributeHolder(ReportEntity_.packageName),
			new ValueExtractorHolder(SearchMetadata::identity)),
	PHONE_MODEL(new AttributeHolder(ReportEntity_.phoneModel),
			new ValueExtractorHolder(SearchMetadata::identity)),
	ANDROID_VERSION(
			new AttributeHolder(ReportEntity_.androidVersion,
					ReportEntity_.androidVersion,
					ReportEntity_.androidVersionInternal),
			new ValueExtractorHolder(SearchMetadata::identity,
					SearchMetadata::identity, SearchMetadata::toVersion)),
	/**
	 * Dates are parsed from the search string by toDate. Input that Joda-Time cannot parse as a
	 * date throws instead of giving a value.
	 */
	USER_APP_START_DATE(new AttributeHolder(ReportEntity_.startDate),
			new ValueExtractorHolder(SearchMetadata::toDate)),
	USER_CRASH_DATE(new AttributeHolder(ReportEntity_.crashDate),
			new ValueExtractorHolder(SearchMetadata::toDate)),
	SUBMIT_DATE(new AttributeHolder(ReportEntity_.submitDate),
			new ValueExtractorHolder(SearchMetadata::toDate)),
	DEVICE_ID(new AttributeHolder(ReportEntity_.deviceId),
			new ValueExtractorHolder(SearchMetadata::identity)),
	/**
	 * Long.valueOf throws NumberFormatException on input that is not a plain integer, such as
	 * "2G". Sizes are matched as raw numbers, not as the formatted text that ReportColumn shows.
	 */
	AVAILABLE_MEM_SIZE(new AttributeHolder(ReportEntity_.availableMemorySize),
			new ValueExtractorHolder(Long::valueOf)),
	TOTAL_MEM_SIZE(new AttributeHolder(ReportEntity_.totalMemorySize),
			new ValueExtractorHolder(Long::valueOf)),
	INSTALLATION_ID(new AttributeHolder(ReportEntity_.installationId),
			new ValueExtractorHolder(SearchMetadata::identity)),
	PHONE_BRAND(new AttributeHolder(ReportEntity_.phoneBrand),
			new ValueExtractorHolder(SearchMetadata::identity)),
	LOG(new AttributeHolder(ReportEntity_.log),
			new ValueExtractorHolder(SearchMetadata::identity)),
	STACK_TRACE(new AttributeHolder(ReportEntity_.stackTrace),
			new ValueExtractorHolder(SearchMetadata::identity)),
	USER_EMAIL(new AttributeHolder(ReportEntity_.email),
			new ValueExtractorHolder(SearchMetadata::identity)),
	CONTENT(new AttributeHolder(ReportEntity_.content),
			new ValueExtractorHolder(SearchMetadata::identity));
	
	/**
	 * Each constant holds two getters that choose which attribute and which converter a
	 * SearchMetadata constant uses for that kind of operation.
	 */
	public enum ColumnOperations {
		COMPARISON(AttributeHolder::getComparisonAttribute,
				ValueExtractorHolder::getComparisonExtractor),
		EQUALITY(AttributeHolder::getEqualityAttribute,
				ValueExtractorHolder::getEqualityExtractor),
		OTHER(AttributeHolder::getAttribute, ValueExtractorHolder::getExtractor);
		
		private final Function<AttributeHolder, SingularAttribute<? super ReportEntity, ?>> attributeExtractor;
		private final Function<ValueExtractorHolder, Function<String, Object>> valueExtractor;
		
		ColumnOperations(
				Function<AttributeHolder, SingularAttribute<? super ReportEntity, ?>> attributeExtractor,
				Function<ValueExtractorHolder, Function<String, Object>> valueExtractor) {
			this.attributeExtractor = attributeExtractor;
			this.valueExtractor = valueExtractor;
		}
	}
	
	private final AttributeHolder attributes;
	private final ValueExtractorHolder values;

	public SingularAttribute<? super ReportEntity, ?> attributeByOperation(ColumnOperations operation) {
		return operation.attributeExtractor.apply(attributes);
	}
	
	/**
	 * The converter is looked up by operation and applied at once. Any exception it throws, such
	 * as from Long.valueOf or date parsing, reaches the caller.
	 */
	public Object extractValue(ColumnOperations operation, String source) {
		return operation.valueExtractor.apply(values).apply(source);
	}

	/**
	 * Returns optional[i] when the array is long enough, else the default. With one optional
	 * value, index 0 returns it and index 1 returns defaultV.
	 */
	private static <T> T tryGet(T[] optional, int i, T defaultV) {
		if (i < optional.length) {
			return optional[i];
		}
		return defaultV;
	}

	private static Object identity(String source) {
		return source;
	}

	/**
	 * Joda-Time parses the string as an ISO date-time before it is handed to QueryUtils.toDate.
	 */
	private static Date toDate(String value) {
		return QueryUtils.toDate(new DateTime(value));
	}

	private static Object toVersion(String value) {
		return VersionParserUtils.parseVersion(value);
	}

	SearchMetadata(AttributeHolder attributes, ValueExtractorHolder values) {
		this.attributes = attributes;
		this.values = values;
	}

	private AttributeHolder getAttributes() {
		return attributes;
	}
	
	private ValueExtractorHolder getValues() {
		return values;
	}

	/**
	 * Holds the converters for one column. When built with a single function, all three getters
	 * return that same function.
	 */
	private static class ValueExtractorHolder {
		private final Function<String, Object> extractor;
		private final Function<String, Object> equalityExtractor;
		private final Function<String, Object> comparisonExtractor;

		// optional[0] is used for equality, optional[1] for comparison; missing ones fall back to extractor
		public ValueExtractorHolder(Function<String, Object> extractor,
				Function<String, Object>... optional) {
			this.extractor = extractor;
			this.equalityExtractor = tryGet(optional, 0, extractor);
			this.comparisonExtractor = tryGet(optional, 1, extractor);
		}

		public Function<String, Object> getExtractor() {
			return extractor;
		}

		public Function<String, Object> getEqualityExtractor() {
			return equalityExtractor;
		}

		public Function<String, Object> getComparisonExtractor() {
			return comparisonExtractor;
		}
	}

	/**
	 * Holds the attributes for one column. When built with a single attribute, as for REPORT_ID,
	 * all three getters return it.
	 */
	private static class AttributeHolder {
		private final SingularAttribute<? super ReportEntity, ?> attribute;
		private final SingularAttribute<? super ReportEntity, ?> equalityAttribute;
		private final SingularAttribute<? super ReportEntity, ?> comparisonAttribute;

		// optional[0] is used for equality, optional[1] for comparison; missing ones fall back to attribute
		private AttributeHolder(SingularAttribute<? super ReportEntity, ?> attribute,
				SingularAttribute<? super ReportEntity, ?>... optional) {
			this.attribute = attribute;
			this.equalityAttribute = tryGet(optional, 0, attribute);
			this.comparisonAttribute = tryGet(optional, 1, attribute);
		}

		public SingularAttribute<? super ReportEntity, ?> getAttribute() {
			return attribute;
		}

		public SingularAttribute<? super ReportEntity, ?> getEqualityAttribute() {
			return equalityAttribute;
		}

		public SingularAttribute<? super ReportEntity, ?> getComparisonAttribute() {
			return comparisonAttribute;
		}
	}
}
