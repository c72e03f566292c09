/*
 * Marks producer methods and injection fields so the container matches them by this qualifier;
 * kept at runtime for the container to read.
 */
package me.ixsarix.jacra.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface ReportMapper {

}
