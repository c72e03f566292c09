/*
 * Static JPA metamodel for UserSettings, filled by the provider at startup; owner doubles as the
 * id attribute in criteria queries.
 */
package me.ixsarix.jacra.model.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import me.ixsarix.jacra.notification.NotificationPeriodicity;

@StaticMetamodel(UserSettings.class)
public abstract class UserSettings_ {

    public static volatile SingularAttribute<UserSettings, ReportSubmitterEntity>  owner;
    public static volatile SingularAttribute<UserSettings, NotificationPeriodicity> periodicity;
    public static volatile SingularAttribute<UserSettings, Boolean>                 readOnNotification;
    public static volatile SingularAttribute<UserSettings, String>                  locale;

}
