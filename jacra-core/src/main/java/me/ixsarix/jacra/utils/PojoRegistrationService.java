/*
 * CDI producers for shared helpers: a fresh random UUID string per @UUID injection, and one
 * PasswordHasher and one ObjectMapper via @Singleton. It also supplies the current DateTime at
 * each injection, the JVM system properties under @SystemProperties, and the platform MBean
 * server.
 */
package me.ixsarix.jacra.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Singleton;
import javax.management.MBeanServer;

import me.ixsarix.jacra.utils.password.PasswordHasher;

import org.joda.time.DateTime;

@ManagedBean
@ApplicationScoped
public class PojoRegistrationService {
	@Produces
	@UUID
	public String uuid(){
		return java.util.UUID.randomUUID().toString();
	}
	
	@Produces
	@Singleton
	public PasswordHasher passwordHasher(){
		return new PasswordHasher(Hashing.md5());
	}
	
	@Produces
	public DateTime dateTime(){
		return new DateTime();
	}
	
	@Produces
	@SystemProperties
	public Properties systemProperties() {
		// Returns the live JVM Properties object, so changes made through it affect the whole
		// process.
		return System.getProperties();
	}
	
	@Produces
	@Singleton
	public ObjectMapper objectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		// Null-valued fields are left out of serialized JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return mapper;
	}
	
	@Produces
	public MBeanServer mbeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}
}
