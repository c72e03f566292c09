/*
 * Tests VerificationCodeUtils by writing its private config, random and time fields through
 * reflection, then moving the clock by assigning now before each call. The time Instance is a
 * proxy that reads now when get is called, so every create or check sees the time the test last
 * set. The two tests trace a code's single use and expiry, and the limit on live codes, minute by
 * minute.
 */
package me.ixsarix.jacra.faces.utils.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.enterprise.inject.Instance;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.math3.random.JDKRandomGenerator;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Creates and checks e-mail verification codes on a clock the test sets, with the default
 * settings: at most 5 live codes of 4 characters, each living 10 minutes.
 */
class VerificationCodeUtilsTest {

	private static final String ADDRESS = "user@example.com";

	private final VerificationCodeUtils utils = new VerificationCodeUtils();

	/** What the injected clock returns. */
	private DateTime now;

	@BeforeEach
	void inject() throws ReflectiveOperationException {
		JDKRandomGenerator random = new JDKRandomGenerator();
		// A fixed seed makes the generated codes the same on every run.
		random.setSeed(42);
		Instance<?> time = (Instance<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{Instance.class}, (p, method, args) -> {
					// Any other Instance method throws, so an unexpected use by the utils fails
					// the test at once.
					if (method.getName().equals("get")) {
						return now;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		set("config", new BaseConfiguration());
		set("random", random);
		set("time", time);
	}

	@Test
	void codeIsValidOnceForItsAddressOnly() {
		String code = createAt(12, 0).getCode().get();
		assertEquals(4, code.length());

		now = at(12, 1);
		assertFalse(utils.isValid("other@example.com", code));
		assertFalse(utils.isValid(ADDRESS, code + "x"));
		assertTrue(utils.isValid(ADDRESS, code));
		// A successful check consumes the code.
		assertFalse(utils.isValid(ADDRESS, code), "second use");

		String late = createAt(12, 2).getCode().get();
		// Created at 12:02, the code expires at 12:12, so a check at exactly ten minutes already
		// fails.
		now = at(12, 12);
		assertFalse(utils.isValid(ADDRESS, late), "expired");
	}

	@Test
	void sixthRequestWaitsForOldestToExpire() {
		for (int minute = 0; minute < 5; minute++) {
			assertTrue(createAt(12, minute).isCreated());
		}
		// Five codes from 12:00 to 12:04 are live, so this request is refused; the oldest, from
		// 12:00, expires at 12:10, which is 6 minutes away.
		assertEquals(Duration.standardMinutes(6), createAt(12, 4).getLeft().get());
		// Refused requests add no code, so the oldest is still 12:00, one second before its
		// expiry.
		assertEquals(Duration.standardSeconds(1), createAt(12, 9, 59).getLeft().get());

		// The 12:00 code expires at 12:10, freeing one place until the 12:01 code expires.
		assertTrue(createAt(12, 10).isCreated());
		// Live now are 12:01 to 12:04 and 12:10, five again; the oldest, 12:01, expires at 12:11,
		// 30 seconds away.
		assertEquals(Duration.standardSeconds(30), createAt(12, 10, 30).getLeft().get());
	}

	private CodeCreationResponse createAt(int hour, int minute) {
		return createAt(hour, minute, 0);
	}

	private CodeCreationResponse createAt(int hour, int minute, int second) {
		now = at(hour, minute, second);
		return utils.createCode(ADDRESS);
	}

	private static DateTime at(int hour, int minute) {
		return at(hour, minute, 0);
	}

	private static DateTime at(int hour, int minute, int second) {
		// Only the time of day varies; the date is fixed and the zone is the JVM default.
		return new DateTime(2024, 5, 1, hour, minute, second);
	}

	/**
	 * The field names must match VerificationCodeUtils exactly, or getDeclaredField throws.
	 */
	private void set(String name, Object value) throws ReflectiveOperationException {
		Field field = VerificationCodeUtils.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(utils, value);
	}
}
