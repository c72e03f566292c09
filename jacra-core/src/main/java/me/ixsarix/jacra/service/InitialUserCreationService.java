/*
 * Triggers creation of the initial user once the application starts. A startup singleton hands the
 * work to the container's managed executor, so deployment does not wait on it. The actual work is
 * done by InitialUserService, and any failure is only logged.
 */
package me.ixsarix.jacra.service;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.EJBAccessException;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.enterprise.concurrent.ManagedExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
@Singleton
public class InitialUserCreationService {

	private static final Logger log = LoggerFactory.getLogger(InitialUserCreationService.class);

	@Resource
	private ManagedExecutorService executors;

	@EJB
	private InitialUserService users;

	@PostConstruct
	public void scheduleUserCreation() {
		// The returned Future is discarded, so an exception escaping the task would go unobserved;
		// createUser catches and logs instead.
		executors.submit(this::createUser);
	}

	@PermitAll
	public void createUser() {
		try {
			users.createUser();
		} catch (EJBAccessException e) {
			log.warn("Initial user creation failed due to security restrictions", e);
		} catch (RuntimeException e) {
			log.error("An initial user creation failed", e);
		}
	}

}
