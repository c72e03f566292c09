/*
 * CDI producer that builds one application-scoped Apache Commons Configuration whose only source
 * is the JVM system properties, so any bean injecting Configuration reads them through it.
 */
package me.ixsarix.jacra.configuration;

import java.util.Arrays;

import javax.annotation.ManagedBean;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import lombok.val;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SystemConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedBean
@ApplicationScoped
public class ConfigurationSource {
	
	private static final Logger log = LoggerFactory.getLogger(ConfigurationSource.class);
	
	@Produces
	@ApplicationScoped
	public Configuration createConfiguration() {
		val sysConfig = new SystemConfiguration();
		// CompositeConfiguration searches its member configurations in list order; here the list
		// holds only the system properties.
		val configuration = new CompositeConfiguration(Arrays.asList(sysConfig));
		
		log.info("Configuration created");
		return configuration;
	}
	
}
