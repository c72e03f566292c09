/*
 * Ties each inherited report property to a named ACRA field type by overriding its getter and
 * annotating it with @AcraField. Every override only returns the superclass value, so the
 * annotations are the sole addition and carry the field mapping.
 */
package me.ixsarix.jacra.web.model;

import me.ixsarix.jacra.model.AcraReport;
import me.ixsarix.jacra.validation.annotation.Identified;

import org.joda.time.DateTime;

@Identified
public class ReportWeb extends AcraReport {

    /**
     * This override exists only to carry the annotation; removing it would drop the mapping even
     * though the returned value stays the same.
     */
    @Override
    @AcraField(AcraFieldType.REPORT_ID)
    public String getReportId() {
        return super.getReportId();
    }

    /**
     * The parser for this type also sets the numeric internal app version code.
     */
    @Override
    @AcraField(AcraFieldType.APP_VERSION_CODE)
    public String getAppVersionCode() {
        return super.getAppVersionCode();
    }

    @Override
    @AcraField(AcraFieldType.APP_VERSION_NAME)
    public String getAppVersionName() {
        return super.getAppVersionName();
    }

    /**
     * The parser for this type also sets the numeric internal Android version.
     */
    @Override
    @AcraField(AcraFieldType.ANDROID_VERSION)
    public String getAndroidVersion() {
        return super.getAndroidVersion();
    }

    /**
     * Stays null when the reported value is blank.
     */
    @Override
    @AcraField(AcraFieldType.AVAILABLE_MEM_SIZE)
    public Long getAvailableMemorySize() {
        // The value is a Long object, so a caller unboxing it to long gets a NullPointerException
        // when it is null.
        return super.getAvailableMemorySize();
    }

    @Override
    @AcraField(AcraFieldType.TOTAL_MEM_SIZE)
    public Long getTotalMemorySize() {
        // Also a Long object, so guard against null before unboxing.
        return super.getTotalMemorySize();
    }

    @Override
    @AcraField(AcraFieldType.DEVICE_ID)
    public String getDeviceId() {
        return super.getDeviceId();
    }

    @Override
    @AcraField(AcraFieldType.PACKAGE_NAME)
    public String getPackageName() {
        return super.getPackageName();
    }

    @Override
    @AcraField(AcraFieldType.PHONE_MODEL)
    public String getPhoneModel() {
        return super.getPhoneModel();
    }

    @Override
    @AcraField(AcraFieldType.BRAND)
    public String getPhoneBrand() {
        return super.getPhoneBrand();
    }

    @Override
    @AcraField(AcraFieldType.INSTALLATION_ID)
    public String getInstallationId() {
        return super.getInstallationId();
    }

    @Override
    @AcraField(AcraFieldType.LOGCAT)
    public String getLog() {
        // The getter name and field type differ here, so the pairing comes from the annotation,
        // not from the method name.
        return super.getLog();
    }

    @Override
    @AcraField(AcraFieldType.STACK_TRACE)
    public String getStackTrace() {
        return super.getStackTrace();
    }

    /**
     * Stays null when the reported value is blank.
     */
    @Override
    @AcraField(AcraFieldType.USER_APP_START_DATE)
    public DateTime getStartDateTime() {
        return super.getStartDateTime();
    }

    @Override
    @AcraField(AcraFieldType.USER_CRASH_DATE)
    public DateTime getCrashDateTime() {
        // Returns a Joda-Time DateTime, like the start date.
        return super.getCrashDateTime();
    }

    @Override
    @AcraField(AcraFieldType.USER_EMAIL)
    public String getEmail() {
        // The getter name drops the user prefix of its field type, so renaming the method leaves
        // this mapping unchanged.
        return super.getEmail();
    }
}
