/*
 * Class-level Bean Validation constraint whose check runs in IdValidator; the three members below
 * are the ones every constraint annotation must declare.
 */
package me.ixsarix.jacra.validation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import me.ixsarix.jacra.validation.IdValidator;

/**
 * The report carries a non-blank report id.
 */
@Documented
@Constraint(validatedBy = IdValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Identified {

	/**
	 * Text of the violation when the check fails.
	 */
	String message() default "Report ID is not presented";

	/**
	 * Empty means the constraint belongs to the Default group.
	 */
	Class<?>[] groups() default {};

	/**
	 * Lets users attach payload types to the violation.
	 */
	Class<? extends Payload>[] payload() default {};
}
