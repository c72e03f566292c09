/*
 * Checks that InitialUserService creates nothing while no initial password is configured, even
 * though creation is enabled, and that it creates an "admin" user once a password is set. Its
 * dependencies are put into private fields by reflection, and a UserService stub records created
 * users.
 */
package me.ixsarix.jacra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.google.common.hash.Hashing;

import me.ixsarix.jacra.model.jpa.UserEntity;
import me.ixsarix.jacra.utils.password.PasswordHasher;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.Test;

class InitialUserServiceTest {

	@Test
	void noInitialUserWithoutAConfiguredPassword() throws Exception {
		List<UserEntity> created = new ArrayList<>();
		BaseConfiguration config = new BaseConfiguration();
		config.setProperty("me.ixsarix.jacra.user.initial.enabled", "true");
		InitialUserService service = new InitialUserService();
		set(service, "config", config);
		set(service, "hasher", new PasswordHasher(Hashing.md5()));
		set(service, "users", new UserService() {
			@Override
			public boolean exists(String name) {
				// Reporting no user as existing means only the missing password can hold creation
				// back.
				return false;
			}

			@Override
			public void create(UserEntity user) {
				// Records the user instead of persisting it, so the assertions can inspect what
				// was created.
				created.add(user);
			}
		});

		service.createUser();
		assertEquals(List.of(), created);

		// The same service and configuration are reused, so only the added password differs
		// between the two calls.
		config.setProperty("me.ixsarix.jacra.user.initial.password", "secret");
		service.createUser();
		assertEquals("admin", created.get(0).getName());
	}

	private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own class, so a field inherited from a
		// superclass cannot be set this way.
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}
}
