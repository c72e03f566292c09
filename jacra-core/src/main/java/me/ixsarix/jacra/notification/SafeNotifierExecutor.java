/*
 * Calls a notification function, retrying up to five times only when it throws a JPA optimistic or
 * pessimistic lock exception; any other exception, or running out of retries, is logged and gives
 * false.
 */
package me.ixsarix.jacra.notification;

import java.util.function.Function;

import javax.persistence.OptimisticLockException;
import javax.persistence.PessimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SafeNotifierExecutor {
    private static final Logger log = LoggerFactory.getLogger(SafeNotifierExecutor.class);
    private static final int MAX_LOCK_FAILURES_RETRIES = 5;

    public static <T> boolean notifySafe(T data, Function<? super T, Boolean> updater) {
        for (int i = 0; i < MAX_LOCK_FAILURES_RETRIES; i++) {
            try {
                // A null Boolean unboxes inside the try, so its NullPointerException is caught
                // below and gives false; lock failures on four attempts followed by success give
                // true.
                return updater.apply(data);
            } catch(OptimisticLockException | PessimisticLockException e) {
                log.warn("Concurrent modification of reports in Notifier for {}", data, e);
            } catch (Exception e) {
                log.error("Error during notification sending: {}", data, e);
                return false;
            }
        }
        log.error("Notification skipped for '{}' due to successive optimistic lock failures. Treshold is {}",
                data, MAX_LOCK_FAILURES_RETRIES);
        return false;
    }
}
