/*
 * Finds an annotation for a bean property by checking the getter first and then the field with the
 * same name. Non-public and inherited fields are searched as well. Only annotations declared
 * directly on that method or field are seen, and the getter's annotation wins when both carry one.
 */
package me.ixsarix.jacra.utils;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.FieldUtils;

public class AnnotationUtils {
	
	public static <C, A extends Annotation> Optional<A> readAnnotation(PropertyDescriptor property, Class<C> clazz, Class<A> annotation) {
		Validate.isTrue(property != null, "Property must not be null");
		Validate.isTrue(clazz != null, "Target class must not be null");
		Validate.isTrue(annotation != null, "Target annotation must not be null");
		
		Method reader = property.getReadMethod();
		A found = null;
		if (reader != null) {
			found = reader.getDeclaredAnnotation(annotation);
		}
		
		if (found == null) {
			found = readFieldAnnotation(property, clazz, annotation);
		}
		
		return Optional.ofNullable(found);
	}
	
	private static <C, A extends Annotation> A readFieldAnnotation(PropertyDescriptor property, Class<C> clazz, Class<A> annotation) throws SecurityException {
		// Returns null when no field matches, as for a property computed only by its getter.
		Field field = FieldUtils.getField(clazz, property.getName(), true);
		if (field == null) {
			return null;
		}
		
		return field.getDeclaredAnnotation(annotation);
	}
}
