/*
 * Creates the configured initial user account if enabled, absent and given a password. All
 * settings come from the injected Configuration: on/off, name, password, email and roles. The
 * password is hashed before the entity is handed to UserService.
 */
package me.ixsarix.jacra.service;

import java.util.Arrays;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.inject.Inject;

import me.ixsarix.jacra.model.jpa.UserEntity;
import me.ixsarix.jacra.utils.password.PasswordHasher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@RunAs("JAcraUserAdministrator")
public class InitialUserService {

	private static final Logger log = LoggerFactory.getLogger(InitialUserService.class);

	/**
	 * Creation is off by default, and the password has no default. Unless both the enabled and
	 * password properties are set, nothing is created.
	 */
	private static final boolean DEFAULT_ENABLED = false;
	private static final String DEFAULT_USER_NAME = "admin";
	private static final String DEFAULT_USER_PASSWORD = null;
	/**
	 * A null email is passed through to the entity unchanged when the property is absent.
	 */
	private static final String DEFAULT_EMAIL = null;
	/**
	 * Used when the roles property yields no entries.
	 */
	private static final String[] DEFAULT_ROLES = { "JAcraWebClient",
			"JAcraReportViewer" };

	private static final String PROPERTY_ENABLED = "me.ixsarix.jacra.user.initial.enabled";
	private static final String PROPERTY_NAME = "me.ixsarix.jacra.user.initial.name";
	private static final String PROPERTY_PASSWORD = "me.ixsarix.jacra.user.initial.password";
	private static final String PROPERTY_EMAIL = "me.ixsarix.jacra.user.initial.email";
	private static final String PROPERTY_ROLES = "me.ixsarix.jacra.user.initial.roles";

	@EJB
	private UserService users;

	@Inject
	private PasswordHasher hasher;

	@Inject
	private Configuration config;

	@PermitAll
	public void createUser() {
		// Returns without changes when creation is disabled, the user already exists or no password
		// is configured, so it is harmless on every startup.
		if (!isEnabled()) {
			return;
		}

		String name = config.getString(PROPERTY_NAME, DEFAULT_USER_NAME);
		if (users.exists(name)) {
			log.info("Initial user already presented");
			return;
		}

		String password = config.getString(PROPERTY_PASSWORD, DEFAULT_USER_PASSWORD);
		if (password == null) {
			log.warn("Initial user password is not configured, property is {}; initial user creation skipped",
					PROPERTY_PASSWORD);
			return;
		}
		String email = config.getString(PROPERTY_EMAIL, DEFAULT_EMAIL);

		// Only the hash from PasswordHasher is stored; the plain password read from configuration
		// goes no further.
		UserEntity user = new UserEntity();
		user.setName(name);
		user.setPassword(hasher.hashPassword(password));
		user.setEmail(email);
		user.getRoles().addAll(getRoles());
		users.create(user);
	}

	private boolean isEnabled() {
		return config.getBoolean(PROPERTY_ENABLED, DEFAULT_ENABLED);
	}

	private List<String> getRoles() {
		// getStringArray gives an empty array when the key is absent, and isEmpty also covers
		// null. Either case falls back to the two default roles.
		String[] roles = config.getStringArray(PROPERTY_ROLES);
		if (ArrayUtils.isEmpty(roles)) {
			roles = DEFAULT_ROLES;
		}

		// Arrays.asList is a fixed-size view, but the caller only copies it with addAll.
		return Arrays.asList(roles);
	}

}
