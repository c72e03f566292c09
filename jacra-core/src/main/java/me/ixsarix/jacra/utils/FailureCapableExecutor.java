/*
 * Runs a boolean task and bumps one of three counters: success on true, failure on false, and
 * exception on a RuntimeException, which is then rethrown unchanged.
 */
package me.ixsarix.jacra.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class FailureCapableExecutor {
	public static boolean execute(
			AtomicLong success,
			AtomicLong failure,
			AtomicLong exception,
			Supplier<Boolean> task
	){
		try {
			boolean result = task.get();
			if (result){
				success.incrementAndGet();
			} else {
				failure.incrementAndGet();
			}

			return result;
		} catch (RuntimeException e){
			exception.incrementAndGet();
			throw e;
		}
	}
}
