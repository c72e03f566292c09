/*
 * Registers MBeans with the injected MBeanServer under names built by getName. It records each
 * name the server accepted and unregisters every recorded name when the application-scoped bean is
 * destroyed. Failures in either direction are logged rather than thrown, so one bad MBean does not
 * stop startup or shutdown.
 */
package me.ixsarix.jacra.jmx;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.ManagedBean;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedBean
@ApplicationScoped
public class JmxSupport {
	
	private static final Logger log = LoggerFactory.getLogger(JmxSupport.class);
	
	private static final String DOMAIN = "me.ixsarix.jacra";
	
	@Inject
	private MBeanServer server;
	
	/**
	 * ConcurrentLinkedQueue tolerates concurrent register calls and iteration during unregister.
	 */
	private final ConcurrentLinkedQueue<ObjectName> registered = new ConcurrentLinkedQueue<>();
	
	@SneakyThrows
	public static ObjectName getName(JmxSubsystem subsystem, String name) {
		// @SneakyThrows rethrows MalformedObjectNameException unchecked. For example, EMAIL and
		// "notifier" give me.ixsarix.jacra:subsystem=e-mail,name=notifier, so name must not
		// contain an unquoted ',', '=' or ':'.
		return ObjectName.getInstance(MessageFormat.format("{0}:subsystem={1},name={2}",
		        DOMAIN, subsystem.getSubsystemName(), name));
	}
	
	public void register(Object instance, ObjectName name) {
		
		try {
			server.registerMBean(instance, name);
			// The name is added only after registerMBean returns, so a failed registration is
			// never unregistered later.
			registered.add(name);
			log.debug("JMX support registered MBean {}", name);
		} catch (InstanceAlreadyExistsException
		        | MBeanRegistrationException
		        | NotCompliantMBeanException e) {
			log.error("JMX support failed to register MBean {}", name, e);
		}
	}
	
	@PreDestroy
	public void unregister() {
		int count = registered.size();
		
		for (ObjectName name : registered) {
			try {
				server.unregisterMBean(name);
				log.debug("JMX support unregistered MBean {}", name);
			} catch (InstanceNotFoundException | MBeanRegistrationException e) {
				log.error("JMX support failed to unregister MBean {}", name, e);
			}
		}
		
		log.info("JMX support unregistered {} MBeans on shutdown", count);
	}
	
}
