/*
 * Maps each supported ACRA JSON field to a parser that reads the field's JsonNode and stores the
 * value, converted, on a ReportWeb through an AcraReport setter. Small factories build the
 * parsers. Text is copied as is, while dates, longs and version strings are converted only when
 * the text is non-blank. Composite fields run several parsers on the same node. Lombok supplies
 * the constructor and the getJsonParser accessor that callers use to apply a constant's parser.
 */
package me.ixsarix.jacra.web.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import me.ixsarix.jacra.model.AcraReport;
import me.ixsarix.jacra.utils.VersionParserUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Describes supported ACRA field types (the rest is just ignored).
 * <p/>
 * Operates with ACRA JSON as set of properties instead of classes (like in XSD-based XML reports).
 *
 */
@Slf4j
@Getter
@AllArgsConstructor
public enum AcraFieldType {

    REPORT_ID(fromString(AcraReport::setReportId)),
    /**
     * The raw text is stored first, then its parsed numeric form. For "" only the raw text is set,
     * and if the version parse fails, the raw text has already been assigned.
     */
    APP_VERSION_CODE(composite(fromString(AcraReport::setAppVersionCode),
            fromVersionStringOptional(AcraReport::setAppVersionCodeInternal))),
    APP_VERSION_NAME(composite(fromString(AcraReport::setAppVersionName),
            fromVersionStringOptional(AcraReport::setAppVersionNameInternal))),
    PACKAGE_NAME(fromString(AcraReport::setPackageName)),
    PHONE_MODEL(fromString(AcraReport::setPhoneModel)),
    ANDROID_VERSION(composite(fromString(AcraReport::setAndroidVersion),
            fromVersionStringOptional(AcraReport::setAndroidVersionInternal))),
    USER_APP_START_DATE(fromDateTime(AcraReport::setStartDateTime)),
    USER_CRASH_DATE(fromDateTime(AcraReport::setCrashDateTime)),
    DEVICE_ID(fromString(AcraReport::setDeviceId)),
    TOTAL_MEM_SIZE(fromLong(AcraReport::setTotalMemorySize)),
    AVAILABLE_MEM_SIZE(fromLong(AcraReport::setAvailableMemorySize)),
    BRAND(fromString(AcraReport::setPhoneBrand)),
    INSTALLATION_ID(fromString(AcraReport::setInstallationId)),
    LOGCAT(fromString(AcraReport::setLog)),
    STACK_TRACE(fromString(AcraReport::setStackTrace)),
    USER_EMAIL(fromString(AcraReport::setEmail));

    private final JsonParser jsonParser;

    private static JsonParser fromString(BiConsumer<ReportWeb, String> assigner) {
        return (report, node) -> {
            // asText returns an empty string for objects and arrays and the text "null" for a JSON
            // null, and that value is stored without a blank check.
            String value = node.asText();
            assigner.accept(report, value);
        };
    }

    private static JsonParser fromDateTime(BiConsumer<ReportWeb, DateTime> assigner) {
        return (report, node) -> {
            String value = node.asText();
            if(!StringUtils.isBlank(value)) {
                // Joda parses the text as an ISO-8601 timestamp and throws
                // IllegalArgumentException for anything else.
                DateTime parsed = new DateTime(value);
                assigner.accept(report, parsed);
            }
        };
    }

    private static JsonParser fromLong(BiConsumer<ReportWeb, Long> assigner) {
        return (report, node) -> {
            String value = node.asText();
            if(!StringUtils.isBlank(value)) {
                // Long.valueOf accepts only a plain decimal integer: "1024" gives 1024, while
                // "1.5" or "1 KB" throws NumberFormatException.
                assigner.accept(report, Long.valueOf(value));
            }
        };
    }

    private static JsonParser fromVersionStringOptional(BiConsumer<ReportWeb, Long> assigner) {
        return (report, node) -> {
            String text = node.asText();
            if(!StringUtils.isBlank(text)) {
                Long value = VersionParserUtils.parseVersion(text);
                assigner.accept(report, value);
            }
        };
    }

    private static JsonParser composite(JsonParser... parsers) {
        return (report, node) -> Arrays.stream(parsers)
                .forEach(p -> p.parse(report, node));
    }

    public interface JsonParser {
        void parse(ReportWeb report, JsonNode node);
    }
}
