package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for creating commonly used {@link Pools.Pool} implementations.
 */
public final class FactoryPools {
    /**
     * Shared by every pool that needs no cleanup; it is stateless, so one instance serves all
     * element types.
     */
    private static final Resetter<Object> EMPTY_RESETTER =
            new Resetter<Object>() {
                @Override
                public void reset(Object object) {
                    // Do nothing.
                }
            };

    private static <T extends Poolable> Pools.Pool<T> wrapWithNoOpResetter(Pools.Pool<T> pool,
                                                                             Factory<T> factory) {
        // Poolable objects keep their own state, so the pool only toggles the released flag and
        // does no cleanup on release.
        return wrapPool(pool, factory, FactoryPools.<T>noOpResetter());
    }

    private static <T> Pools.Pool<T> wrapPool(Pools.Pool<T> pool, Factory<T> factory,
                                                Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    private static <T> Resetter<T> noOpResetter() {
        // Unchecked cast is sound because reset ignores its argument, so the instance works for
        // any T.
        return (Resetter<T>) EMPTY_RESETTER;
    }

    /**
     * @param size Default maximum size.
     * @param factory Default factory.
     * @param <T> Pool type.
     * @return an implementation of {@link Pools.Pool}.
     */
    public static <T extends Poolable> Pools.Pool<T> createSimplePool(
            int size, Factory<T> factory) {
        return wrapWithNoOpResetter(new androidx.core.util.g_2<T>(size), factory);
    }

    public static <T> Pools.Pool<List<T>> defaultListPool() {
        // Keeps at most 20 idle lists; lists released beyond that are not retained by the
        // delegate.
        return listPool(20);
    }

    public static <T> Pools.Pool<List<T>> listPool(int size) {
        return wrapPool(
                new androidx.core.util.g_2<List<T>>(size),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        // Cleared before going back to the pool so the next acquirer gets an empty
                        // list and no stale elements stay referenced.
                        object.clear();
                    }
                });
    }

    /**
     * Implementation that delegates to another {@link Pools.Pool} but allows implementations to be
     * notified when to {@link Factory#create create} a new object and when an object has been
     * {@link Resetter#reset reset} and is about to be stored in the pool.
     * @param <T> Pool type.
     */
    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> delegate;
        private final Resetter<T> resetter;
        private final Factory<T> factory;

        ResettingPool(Pools.Pool<T> delegate, Factory<T> factory,
                      Resetter<T> resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // The delegate returns null when it holds no idle instance, and the factory then
            // supplies a fresh one.
            T result = delegate.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Marked unreleased on every acquire, whether reused or newly created, so the verifier
            // state matches ownership.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setReleased(false /*isReleased*/);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            // Flag is set before reset and storage, so the object is already marked released while
            // the resetter runs.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setReleased(true /*isReleased*/);
            }
            resetter.reset(instance);
            // Returns the delegate's answer; a false result means the instance was reset but not
            // kept.
            return delegate.release(instance);
        }
    }

    /**
     * Objects whose pooled state is tracked by a {@link StateVerifier}.
     */
    public interface Poolable {
        /**
         * Retrieves the {@link StateVerifier} for this object instance.
         */
        StateVerifier getStateVerifier();
    }

    /**
     * Allows implementations to reset objects before they are put back into a pool.
     * @param <T> Pool type.
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    /**
     * Allows implementations to create new objects to be kept in a pool.
     * @param <T> Pool type.
     */
    public interface Factory<T> {
        T create();
    }
}
