/*
 * Issues and checks short random verification codes for one session, capping how many may be live
 * at once. Codes are stored in insertion order, keyed by their creation time. Both public methods
 * first drop expired entries from the oldest end and then either look for a matching code or add a
 * new one. Once the cap is reached, createCode returns how long until the oldest entry expires
 * instead of a code. A successful check clears every stored code, so one correct entry voids all
 * the others.
 */
package me.ixsarix.jacra.faces.utils.code;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.ManagedBean;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;

import me.ixsarix.jacra.utils.Singlethread;
import me.ixsarix.jacra.utils.random.Cryptographic;
import me.ixsarix.jacra.utils.random.RandomStringSource;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.math3.random.RandomGenerator;
import org.joda.time.DateTime;
import org.joda.time.Duration;

@ManagedBean
@SessionScoped
public class VerificationCodeUtils implements Serializable {

    private static final long serialVersionUID = 2206597933335378612L;
    
    private static final String CODE_TRIES_LIMIT_PARAM = "me.ixsarix.jacra.email.verification.code.active.max";
    private static final int CODE_TRIES_LIMIT_DEFAULT = 5;
    
    private static final String CODE_SIZE_PARAM = "me.ixsarix.jacra.email.verification.code.size";
    private static final int CODE_SIZE_DEFAULT = 4;

    private static final String CODE_TIMEOUT_MILLIS_PARAM = "me.ixsarix.jacra.email.verification.code.lifetime.millis";
    private static final long CODE_TIMEOUT_MILLIS_DEFAULT = TimeUnit.MINUTES.toMillis(10);
    
    @Inject
    private transient Configuration config;

    @Inject
    @Singlethread
    @Cryptographic
    private transient RandomGenerator random;

    @Inject
    private Instance<DateTime> time;

    /**
     * Insertion order is relied on as age order: removeObsolete stops at the first unexpired key
     * and calculateUntilFirst reads the head. Two codes created at an equal DateTime share one
     * key, so the later put replaces the earlier entry.
     */
    private final LinkedHashMap<DateTime, CodeEntry> codes = new LinkedHashMap<>();

    public synchronized boolean isValid(@NotNull String address, @NotNull String verificationCode) {
        DateTime now  = time.get();
        removeObsolete(now);

        boolean isValid = codes.values()
                               .stream()
                               .filter(e -> e.validate(address, verificationCode))
                               .findFirst()
                               .isPresent();
        // A match clears every code in this session, including those issued for other addresses.
        if (isValid) {
            codes.clear();
        }
        return isValid;
    }
    
    public synchronized CodeCreationResponse createCode(@NotNull String address) {
        DateTime now  = time.get();
        removeObsolete(now);

        int limitTries = getLimit();
        // With the defaults, five live codes make a sixth request return a wait; if the oldest was
        // created three minutes ago, the wait is seven minutes.
        if (codes.size() >= limitTries) {
            Duration left = calculateUntilFirst(now);
            return new CodeCreationResponse(left);
        }
        
        int codeSize = getCodeSize();
        String code = RandomStringSource.generate(codeSize, random);
        codes.put(now, new CodeEntry(address, code));
        return new CodeCreationResponse(code);
    }

    protected int getCodeSize() {
        return config.getInt(CODE_SIZE_PARAM, CODE_SIZE_DEFAULT);
    }
    
    protected int getLimit() {
        return config.getInt(CODE_TRIES_LIMIT_PARAM, CODE_TRIES_LIMIT_DEFAULT);
    }

    protected Duration getTimeout() {
        long timeoutMillis = config.getLong(CODE_TIMEOUT_MILLIS_PARAM, CODE_TIMEOUT_MILLIS_DEFAULT);
        return new Duration(timeoutMillis);
    }
    
    protected void removeObsolete(DateTime now) {
        Duration timeout = getTimeout();
        Iterator<DateTime> iterator = codes.keySet().iterator();
        while (iterator.hasNext()) {
            DateTime created = iterator.next();
            // An entry is expired once its creation time plus the timeout is at or before now; the
            // scan ends at the first live entry because every later key is newer.
            if (created.plus(timeout).isAfter(now)) {
                break;
            }
            iterator.remove();
        }
    }
    
    protected Duration calculateUntilFirst(DateTime now) {
        // The oldest code expires first; a new slot frees up when it does
        DateTime nextAvailable = codes.keySet().iterator().next().plus(getTimeout());
        return new Duration(now, nextAvailable);
    }
    
    @Getter
    @AllArgsConstructor
    private static class CodeEntry {
        private final String address;
        private final String code;
        
        /**
         * Both the address and the code must match exactly; Objects.equals also accepts nulls
         * without throwing.
         */
        public boolean validate(String address, String code) {
            return Objects.equals(this.address, address) && 
                   Objects.equals(this.code, code);
        }
    }
}
