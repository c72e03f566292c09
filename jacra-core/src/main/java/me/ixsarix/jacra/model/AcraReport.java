/*
 * JPA mapped superclass holding crash report data, so entity subclasses inherit its mapped fields.
 * Lombok @Data generates getters, setters, equals, hashCode and toString. The two DateTime getters
 * are written out by hand so they can carry annotations.
 */
package me.ixsarix.jacra.model;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import me.ixsarix.jacra.ws.adapter.DateTimeAdapter;

import org.joda.time.DateTime;

@Data
@MappedSuperclass
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AcraReport {
	
	/*
	 * Basic information section
	 */
	private String reportId;
	
	private String appVersionCode;
	private String appVersionName;
	private String androidVersion;
	
	private Long appVersionCodeInternal;
	private Long appVersionNameInternal;
	private Long androidVersionInternal;
	
	/*
	 * Device information section
	 */
	private Long availableMemorySize;
	private Long totalMemorySize;
	private String deviceId;
	private String packageName;
	private String phoneModel;
	private String phoneBrand;
	private String installationId;
	
	/*
	 * Additional block
	 */
	private String log;
	private String stackTrace;
	private String email;
	private DateTime startDateTime;
	private DateTime crashDateTime;
	private String content;
	
	@Transient
	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	public DateTime getStartDateTime() {
		return startDateTime;
	}
	
	@Transient
	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	public DateTime getCrashDateTime() {
		return crashDateTime;
	}
	
}
