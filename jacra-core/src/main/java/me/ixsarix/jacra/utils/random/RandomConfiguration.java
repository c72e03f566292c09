/*
 * Produces random generators as CDI beans, qualified as single-thread or multithread and
 * optionally cryptographic. The single-thread methods build a new JDK or SecureRandom-backed
 * generator per injection. The multithread fields wrap those same methods in MultithreadRandom, so
 * each thread gets its own instance on first use.
 */
package me.ixsarix.jacra.utils.random;

import java.security.SecureRandom;

import javax.annotation.ManagedBean;
import javax.enterprise.inject.Produces;
import javax.inject.Singleton;

import me.ixsarix.jacra.utils.Multithread;
import me.ixsarix.jacra.utils.Singlethread;

import org.apache.commons.math3.random.JDKRandomGenerator;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.RandomGeneratorFactory;

@Singleton
@ManagedBean
public class RandomConfiguration {

    @Produces
    @Singlethread
    public RandomGenerator stJDKRandom() {
        return new JDKRandomGenerator();
    }

    @Produces
    @Singlethread
    @Cryptographic
    public RandomGenerator stHwRandom() {
        // Every value is drawn directly from SecureRandom
        SecureRandom secureRandom = new SecureRandom();
        return RandomGeneratorFactory.createRandomGenerator(secureRandom);
    }

    @Produces
    @Multithread
    public final RandomGenerator TL_JDK_RANDOM = new MultithreadRandom(this::stJDKRandom);

    @Produces
    @Multithread
    @Cryptographic
    public final RandomGenerator TL_HW_RANDOM = new MultithreadRandom(this::stHwRandom);
}
