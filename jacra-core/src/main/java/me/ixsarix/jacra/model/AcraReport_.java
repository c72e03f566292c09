/*
 * Static JPA metamodel for AcraReport. The persistence provider assigns each public static
 * attribute field when the persistence unit starts, and criteria queries then name AcraReport
 * columns through these typed handles instead of string property names.
 */
package me.ixsarix.jacra.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel (AcraReport.class)
public abstract class AcraReport_ {

    // Each field stays null until the provider has set it, so reading one earlier yields null. The
    // Long and String type arguments must match the Java types of the mapped AcraReport
    // properties.
    public static volatile SingularAttribute<AcraReport, Long> androidVersionInternal;
	public static volatile SingularAttribute<AcraReport, Long> appVersionCodeInternal;
	public static volatile SingularAttribute<AcraReport, Long> totalMemorySize;
	public static volatile SingularAttribute<AcraReport, String> reportId;
	public static volatile SingularAttribute<AcraReport, String> log;
	public static volatile SingularAttribute<AcraReport, Long> appVersionNameInternal;
	public static volatile SingularAttribute<AcraReport, String> appVersionName;
	public static volatile SingularAttribute<AcraReport, String> appVersionCode;
	public static volatile SingularAttribute<AcraReport, String> deviceId;
	public static volatile SingularAttribute<AcraReport, String> content;
	public static volatile SingularAttribute<AcraReport, String> phoneModel;
	public static volatile SingularAttribute<AcraReport, String> androidVersion;
	public static volatile SingularAttribute<AcraReport, String> phoneBrand;
	public static volatile SingularAttribute<AcraReport, Long> availableMemorySize;
	public static volatile SingularAttribute<AcraReport, String> packageName;
	public static volatile SingularAttribute<AcraReport, String> installationId;
	public static volatile SingularAttribute<AcraReport, String> stackTrace;
	public static volatile SingularAttribute<AcraReport, String> email;

}
