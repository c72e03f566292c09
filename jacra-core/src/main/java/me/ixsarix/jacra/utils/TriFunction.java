/*
 * Three-argument counterpart of BiFunction, mapping first, second and third to R.
 */
package me.ixsarix.jacra.utils;

@FunctionalInterface
public interface TriFunction<F, S, T, R> {
	R apply(F first, S second, T third);
}
