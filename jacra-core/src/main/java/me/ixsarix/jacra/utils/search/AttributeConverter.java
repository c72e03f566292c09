/*
 * Resolves free-text column names from searches or orderings to ReportColumn constants, ignoring
 * case. init runs once after the container builds the bean. It fills a lowercase lookup table from
 * each column's own name plus a long list of aliases, then freezes it. fromColumn lowercases its
 * input, looks it up and returns empty for any name not in the table. Ordering relies on it to
 * turn an attribute name into a JPA attribute.
 */
package me.ixsarix.jacra.utils.search;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import me.ixsarix.jacra.model.ReportColumn;

import org.apache.commons.lang3.StringUtils;

import static me.ixsarix.jacra.model.ReportColumn.*;

@Singleton
@ManagedBean
public class AttributeConverter {

    /**
     * Assigned only in init and only read afterwards; it stays null until init runs, so fromColumn
     * before then throws NullPointerException.
     */
    private ImmutableMap<String, ReportColumn> MAPPINGS;

    /**
     * Fills a temporary map and publishes it with a single assignment at the end, so fromColumn
     * never sees a half-built table.
     */
    @PostConstruct
    public void init() {
        Map<String, ReportColumn> mappings = new HashMap<>();

        // Columns with a blank name are skipped. Two columns whose names differ only in case would
        // make toMap throw IllegalStateException on the duplicate key.
        Map<String, ReportColumn> columnsMappings = Arrays.stream(ReportColumn.values()).filter(c -> StringUtils.isNotBlank(c.getName())).collect(Collectors.toMap(c -> c.getName().toLowerCase(), Function.identity()));
        // Column names go in before the aliases, so an alias whose lowercase form equals a column
        // name replaces that entry, because put overwrites.
        mappings.putAll(columnsMappings);

        // Each alias is lowercased here just as fromColumn lowercases its input, so "Report ID",
        // "report id" and "REPORT ID" all find REPORT_ID. Spaces are kept, which is why "ReportID"
        // needs its own entry.
        mappings.put("Report ID".toLowerCase(), REPORT_ID);
        mappings.put("ReportID".toLowerCase(), REPORT_ID);
        // Lookups match whole strings only, so every abbreviation to accept, such as AVName or
        // AppVerName, must be listed on its own.
        mappings.put("Application Version Name".toLowerCase(), APP_VERSION_NAME);
        mappings.put("ApplicationVersionName".toLowerCase(), APP_VERSION_NAME);
        mappings.put("AVersionName".toLowerCase(), APP_VERSION_NAME);
        mappings.put("AVName".toLowerCase(), APP_VERSION_NAME);
        mappings.put("AppVersionName".toLowerCase(), APP_VERSION_NAME);
        mappings.put("AppVerName".toLowerCase(), APP_VERSION_NAME);
        // Repeats the version-name alias pattern with Code in place of Name, resolving to
        // APP_VERSION_CODE.
        mappings.put("Application Version Code".toLowerCase(), APP_VERSION_CODE);
        mappings.put("ApplicationVersionCode".toLowerCase(), APP_VERSION_CODE);
        mappings.put("AVersionCode".toLowerCase(), APP_VERSION_CODE);
        mappings.put("AVCode".toLowerCase(), APP_VERSION_CODE);
        mappings.put("AppVersionCode".toLowerCase(), APP_VERSION_CODE);
        mappings.put("AppVerCode".toLowerCase(), APP_VERSION_CODE);
        // Both OS and Android wordings resolve to ANDROID_VERSION, in full, joined and shortened
        // forms.
        mappings.put("Os Version".toLowerCase(), ANDROID_VERSION);
        mappings.put("OsVer".toLowerCase(), ANDROID_VERSION);
        mappings.put("OsVersion".toLowerCase(), ANDROID_VERSION);
        mappings.put("Android Version".toLowerCase(), ANDROID_VERSION);
        mappings.put("AnVer".toLowerCase(), ANDROID_VERSION);
        mappings.put("AndroidVersion".toLowerCase(), ANDROID_VERSION);
        mappings.put("AndroidVer".toLowerCase(), ANDROID_VERSION);
        // Package aliases range from the bare word Package to the short Pkg and PName.
        mappings.put("PName".toLowerCase(), PACKAGE_NAME);
        mappings.put("PackageName".toLowerCase(), PACKAGE_NAME);
        mappings.put("Package Name".toLowerCase(), PACKAGE_NAME);
        mappings.put("Pkg".toLowerCase(), PACKAGE_NAME);
        mappings.put("PkgName".toLowerCase(), PACKAGE_NAME);
        mappings.put("Package".toLowerCase(), PACKAGE_NAME);
        // Date and Time spellings resolve to the same column, so a search on StartTime targets
        // USER_APP_START_DATE.
        mappings.put("StartDate".toLowerCase(), USER_APP_START_DATE);
        mappings.put("Start Date".toLowerCase(), USER_APP_START_DATE);
        mappings.put("StartTime".toLowerCase(), USER_APP_START_DATE);
        mappings.put("Start Time".toLowerCase(), USER_APP_START_DATE);
        mappings.put("User Start Date".toLowerCase(), USER_APP_START_DATE);
        mappings.put("User Start Time".toLowerCase(), USER_APP_START_DATE);
        mappings.put("UserStartDate".toLowerCase(), USER_APP_START_DATE);
        mappings.put("UserStartTime".toLowerCase(), USER_APP_START_DATE);
        // Same Date/Time and User-prefix pattern as the start date, resolving to USER_CRASH_DATE.
        mappings.put("CrashDate".toLowerCase(), USER_CRASH_DATE);
        mappings.put("Crash Date".toLowerCase(), USER_CRASH_DATE);
        mappings.put("CrashTime".toLowerCase(), USER_CRASH_DATE);
        mappings.put("Crash Time".toLowerCase(), USER_CRASH_DATE);
        mappings.put("User Crash Date".toLowerCase(), USER_CRASH_DATE);
        mappings.put("User Crash Time".toLowerCase(), USER_CRASH_DATE);
        mappings.put("UserCrashDate".toLowerCase(), USER_CRASH_DATE);
        mappings.put("UserCrashTime".toLowerCase(), USER_CRASH_DATE);
        // Submit and Submitting, with Date or Time, spaced or joined: eight keys, all resolving to
        // SUBMIT_DATE.
        mappings.put("SubmitDate".toLowerCase(), SUBMIT_DATE);
        mappings.put("SubmittingDate".toLowerCase(), SUBMIT_DATE);
        mappings.put("Submit Date".toLowerCase(), SUBMIT_DATE);
        mappings.put("Submitting Date".toLowerCase(), SUBMIT_DATE);
        mappings.put("SubmitTime".toLowerCase(), SUBMIT_DATE);
        mappings.put("SubmittingTime".toLowerCase(), SUBMIT_DATE);
        mappings.put("Submit Time".toLowerCase(), SUBMIT_DATE);
        mappings.put("Submitting Time".toLowerCase(), SUBMIT_DATE);
        // Device and Phone wordings, full or shortened, all resolve to DEVICE_ID.
        mappings.put("DeviceId".toLowerCase(), DEVICE_ID);
        mappings.put("Device Id".toLowerCase(), DEVICE_ID);
        mappings.put("DevId".toLowerCase(), DEVICE_ID);
        mappings.put("Dev Id".toLowerCase(), DEVICE_ID);
        mappings.put("PhoneId".toLowerCase(), DEVICE_ID);
        mappings.put("Phone Id".toLowerCase(), DEVICE_ID);
        mappings.put("PhId".toLowerCase(), DEVICE_ID);
        // Phone and Device model wordings, including the short PModel and DModel, resolve to
        // PHONE_MODEL.
        mappings.put("PModel".toLowerCase(), PHONE_MODEL);
        mappings.put("Phone Model".toLowerCase(), PHONE_MODEL);
        mappings.put("PhoneModel".toLowerCase(), PHONE_MODEL);
        mappings.put("Device Model".toLowerCase(), PHONE_MODEL);
        mappings.put("DeviceModel".toLowerCase(), PHONE_MODEL);
        mappings.put("DevModel".toLowerCase(), PHONE_MODEL);
        mappings.put("DModel".toLowerCase(), PHONE_MODEL);
        // Brand aliases follow the same phone or device pattern as the model aliases above.
        mappings.put("PBrand".toLowerCase(), PHONE_BRAND);
        mappings.put("Phone Brand".toLowerCase(), PHONE_BRAND);
        mappings.put("PhoneBrand".toLowerCase(), PHONE_BRAND);
        mappings.put("Device Brand".toLowerCase(), PHONE_BRAND);
        mappings.put("DeviceBrand".toLowerCase(), PHONE_BRAND);
        mappings.put("DevBrand".toLowerCase(), PHONE_BRAND);
        mappings.put("DBrand".toLowerCase(), PHONE_BRAND);
        // Memory or Mem, with or without Size, spaced or joined, plus AvMem forms: eight keys, all
        // resolving to AVAILABLE_MEM_SIZE.
        mappings.put("Available Memory".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("Available Memory Size".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("AvMem".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("AvMemSize".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("AvailableMem".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("AvailableMemSize".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("Available Mem".toLowerCase(), AVAILABLE_MEM_SIZE);
        mappings.put("Available Mem Size".toLowerCase(), AVAILABLE_MEM_SIZE);
        // Mirrors the available-memory set with Total and TotMem, giving eight keys for
        // TOTAL_MEM_SIZE.
        mappings.put("Total Memory".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("Total Memory Size".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("TotMem".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("TotMemSize".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("TotalMem".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("TotalMemSize".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("Total Mem".toLowerCase(), TOTAL_MEM_SIZE);
        mappings.put("Total Mem Size".toLowerCase(), TOTAL_MEM_SIZE);
        // Inst and Installation, spaced or joined, resolve to INSTALLATION_ID.
        mappings.put("InstId".toLowerCase(), INSTALLATION_ID);
        mappings.put("InstallationId".toLowerCase(), INSTALLATION_ID);
        mappings.put("Inst Id".toLowerCase(), INSTALLATION_ID);
        mappings.put("Installation Id".toLowerCase(), INSTALLATION_ID);
        // The hyphen is kept, so "EMail" and "E-Mail" are separate keys. Each spelling also
        // appears with Address, Addr or Add suffixes and with a User prefix.
        mappings.put("EMail".toLowerCase(), USER_EMAIL);
        mappings.put("E-Mail".toLowerCase(), USER_EMAIL);
        mappings.put("Mail".toLowerCase(), USER_EMAIL);
        mappings.put("EMailAddress".toLowerCase(), USER_EMAIL);
        mappings.put("EMailAddr".toLowerCase(), USER_EMAIL);
        mappings.put("EMail Address".toLowerCase(), USER_EMAIL);
        mappings.put("EMail Add".toLowerCase(), USER_EMAIL);
        mappings.put("E-Mail Address".toLowerCase(), USER_EMAIL);
        mappings.put("E-Mail Addr".toLowerCase(), USER_EMAIL);
        mappings.put("Mail Address".toLowerCase(), USER_EMAIL);
        mappings.put("MailAddress".toLowerCase(), USER_EMAIL);
        mappings.put("MailAddr".toLowerCase(), USER_EMAIL);
        mappings.put("UserEMail".toLowerCase(), USER_EMAIL);
        mappings.put("User EMail".toLowerCase(), USER_EMAIL);
        mappings.put("User E-Mail".toLowerCase(), USER_EMAIL);
        mappings.put("UserMail".toLowerCase(), USER_EMAIL);
        mappings.put("UserEMailAddress".toLowerCase(), USER_EMAIL);
        mappings.put("User EMailAddr".toLowerCase(), USER_EMAIL);
        mappings.put("User EMail Address".toLowerCase(), USER_EMAIL);
        mappings.put("User EMail Add".toLowerCase(), USER_EMAIL);
        mappings.put("User E-Mail Address".toLowerCase(), USER_EMAIL);
        mappings.put("User E-Mail Addr".toLowerCase(), USER_EMAIL);
        mappings.put("User Mail Address".toLowerCase(), USER_EMAIL);
        mappings.put("UserMailAddress".toLowerCase(), USER_EMAIL);
        mappings.put("UserMailAddr".toLowerCase(), USER_EMAIL);
        // Singular, plural and file forms, plus Logcat, all select LOG.
        mappings.put("Log".toLowerCase(), LOG);
        mappings.put("Logs".toLowerCase(), LOG);
        mappings.put("Log file".toLowerCase(), LOG);
        mappings.put("Log files".toLowerCase(), LOG);
        mappings.put("Logcat".toLowerCase(), LOG);
        // A bare "Stack" or "Trace" also selects STACK_TRACE.
        mappings.put("Trace".toLowerCase(), STACK_TRACE);
        mappings.put("StackTrace".toLowerCase(), STACK_TRACE);
        mappings.put("Stack Trace".toLowerCase(), STACK_TRACE);
        mappings.put("Stack".toLowerCase(), STACK_TRACE);
        // Data and Json are further names for the CONTENT column.
        mappings.put("Content".toLowerCase(), CONTENT);
        mappings.put("Contents".toLowerCase(), CONTENT);
        mappings.put("Data".toLowerCase(), CONTENT);
        mappings.put("Json".toLowerCase(), CONTENT);

        // Publishes an unmodifiable copy, so no later put can change what fromColumn sees;
        // ImmutableMap.copyOf also rejects null keys and values.
        MAPPINGS = ImmutableMap.copyOf(mappings);
    }

    /**
     * Exact match after lowercasing with the default locale, the same folding init uses. For
     * example, "stacktrace" finds STACK_TRACE, but " StackTrace" with a leading space returns
     * empty because input is not trimmed. A null value throws NullPointerException.
     */
    public Optional<ReportColumn> fromColumn(String value) {
        ReportColumn found = MAPPINGS.get(value.toLowerCase());
        return Optional.ofNullable(found);
    }

}
