package me.ixsarix.jacra.web.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to mark model property, that represents ACRA JSON field. Like {@link javax.xml.bind.annotation.XmlAttribute}
 * processed by Jackson.
 *
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface AcraField {
    // The ACRA field this getter or field maps to. RUNTIME retention keeps it readable through
    // reflection.
    AcraFieldType value();
}
