/*
 * Extends Orika's Javassist compiler strategy but overrides nothing, so it behaves exactly like
 * its parent.
 */
package me.ixsarix.jacra.utils.mapper;

import ma.glasnost.orika.impl.generator.JavassistCompilerStrategy;

public class EarClassLoaderJavassistCompilerStrategy extends JavassistCompilerStrategy {

}
