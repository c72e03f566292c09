/*
 * Delegates every random call to a generator held per thread and created lazily from the supplied
 * factory on that thread's first call. Threads therefore draw from separate generators whenever
 * the factory returns a new one each time. AbstractRandomGenerator builds its other methods on
 * these overrides.
 */
package me.ixsarix.jacra.utils.random;

import java.util.function.Supplier;

import org.apache.commons.math3.random.AbstractRandomGenerator;
import org.apache.commons.math3.random.RandomGenerator;

public class MultithreadRandom extends AbstractRandomGenerator {

    private final ThreadLocal<RandomGenerator> generators;

    public MultithreadRandom(Supplier<RandomGenerator> factory) {
        this.generators = ThreadLocal.withInitial(factory);
    }

    @Override
    public double nextDouble() {
        return generators.get().nextDouble();
    }

    @Override
    public int nextInt() {
        return generators.get().nextInt();
    }

    @Override
    public int nextInt(int n) {
        return generators.get().nextInt(n);
    }

    @Override
    public long nextLong() {
        return generators.get().nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return generators.get().nextBoolean();
    }

    @Override
    public void setSeed(long seed) {
        // Reseeds only the calling thread's generator; other threads keep their current state.
        generators.get().setSeed(seed);
    }

}
