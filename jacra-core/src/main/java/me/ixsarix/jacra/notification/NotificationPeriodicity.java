/*
 * Delivery frequencies a submitter can pick; each constant carries a ui.notifications.periodicity
 * key returned by getReadableName.
 */
package me.ixsarix.jacra.notification;

public enum NotificationPeriodicity {
    INSTANTLY("ui.notifications.periodicity.instant"),
    HOURLY("ui.notifications.periodicity.hourly"),
    DAILY("ui.notifications.periodicity.daily");

    private final String readableName;

    public String getReadableName() {
        return readableName;
    }

    private NotificationPeriodicity(String readableName) {
        this.readableName = readableName;
    }
}
