/*
 * Describes each report column as a header label, a width code, a function that turns a
 * ReportEntity into a display value, and the SearchMetadata used to filter on the same data. Date
 * and memory columns wrap their raw getters, so their display values come out as formatted
 * strings. AcraReport getters are used as functions over ReportEntity, so ReportEntity must be
 * AcraReport or a subtype of it.
 */
package me.ixsarix.jacra.model;

import java.util.function.Function;

import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.utils.NumericUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public enum ReportColumn {
	REPORT_ID("ReportID", "one", AcraReport::getReportId,
			SearchMetadata.REPORT_ID),
	APP_VERSION_CODE("AppVerC", "one", AcraReport::getAppVersionCode,
			SearchMetadata.APP_VERSION_CODE),
	APP_VERSION_NAME("AppVer", "one", AcraReport::getAppVersionName,
			SearchMetadata.APP_VERSION_NAME),
	PACKAGE_NAME("Package", "two", AcraReport::getPackageName,
			SearchMetadata.PACKAGE_NAME),
	PHONE_MODEL("PModel", "two", AcraReport::getPhoneModel,
			SearchMetadata.PHONE_MODEL),
	ANDROID_VERSION("OsVer", "one", AcraReport::getAndroidVersion,
			SearchMetadata.ANDROID_VERSION),
	/**
	 * Date columns go through fromDate, so a missing date shows as null and any other date is
	 * printed as text.
	 */
	USER_APP_START_DATE("Start date", "",
			fromDate(AcraReport::getStartDateTime),
			SearchMetadata.USER_APP_START_DATE),
	USER_CRASH_DATE("Crash date", "", fromDate(AcraReport::getCrashDateTime),
			SearchMetadata.USER_CRASH_DATE),
	SUBMIT_DATE("Submit date", "", fromDate(ReportEntity::getSubmitDateTime),
			SearchMetadata.SUBMIT_DATE), DEVICE_ID("DevID", "one",
			AcraReport::getDeviceId, SearchMetadata.DEVICE_ID),
	AVAILABLE_MEM_SIZE("AvMemSize", "one",
			sizeAdjust(AcraReport::getAvailableMemorySize),
			SearchMetadata.AVAILABLE_MEM_SIZE),
	TOTAL_MEM_SIZE("TotalMem", "one",
			sizeAdjust(AcraReport::getTotalMemorySize),
			SearchMetadata.TOTAL_MEM_SIZE),
	PHONE_BRAND("PBrand", "one", AcraReport::getPhoneBrand,
			SearchMetadata.PHONE_BRAND),
	INSTALLATION_ID("InstId", "two", AcraReport::getInstallationId,
			SearchMetadata.INSTALLATION_ID),
	/**
	 * An empty label makes isVisible false, as for LOG, STACK_TRACE and CONTENT, while these
	 * columns stay searchable through their SearchMetadata.
	 */
	LOG("", "", AcraReport::getLog, SearchMetadata.LOG),
	STACK_TRACE("", "", AcraReport::getStackTrace, SearchMetadata.STACK_TRACE),
	USER_EMAIL("EMail", "two", AcraReport::getEmail,
			SearchMetadata.USER_EMAIL),
	CONTENT("", "", AcraReport::getContent, SearchMetadata.CONTENT);

	private final String name;
	private final String width;
	private final boolean sortable;
	private final Function<ReportEntity, ?> extractor;
	private final SearchMetadata searchMetadata;

	/**
	 * Every constant is sortable, because the constructor always sets the flag to true. The
	 * extractor is taken as returning String but is stored as Function<ReportEntity, ?>.
	 */
	ReportColumn(String name, String width,
			Function<ReportEntity, String> extractor,
			SearchMetadata searchMetadata) {
		this.name = name;
		this.width = width;
		this.sortable = true;
		this.extractor = extractor;
		this.searchMetadata = searchMetadata;
	}

	public boolean isVisible() {
		return !StringUtils.isEmpty(name);
	}

	private static Function<ReportEntity, String> fromDate(
			Function<ReportEntity, DateTime> extractor) {
		return r -> {
			DateTime date = extractor.apply(r);
			if (date == null) {
				return null;
			}
			return DateTimeFormat.longDateTime().print(date);
		};
	}

	/**
	 * Null sizes stay null instead of reaching NumericUtils. Other values are formatted with a
	 * base of 1024.
	 */
	private static Function<ReportEntity, String> sizeAdjust(
			Function<ReportEntity, Number> extractor) {
		return r -> {
			Number size = extractor.apply(r);
			if (size == null) {
				return null;
			}
			return NumericUtils.humanReadableSize(size, 1024);
		};
	}

	public String getName() {
		return name;
	}

	public String getWidth() {
		return width;
	}

	public boolean isSortable() {
		return sortable;
	}

	public Function<ReportEntity, ?> getExtractor() {
		return extractor;
	}

	public SearchMetadata getSearchMetadata() {
		return searchMetadata;
	}
}
