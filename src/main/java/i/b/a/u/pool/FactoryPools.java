package i.b.a.u.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.List;

/**
 * Provides factory methods for creating useful, thread-safe {@link androidx.core.util.Pools.Pool}
 * implementations.
 */
public final class FactoryPools {

  private static final String TAG = "FactoryPools";

  /**
   * Factory used to create new instances.
   *
   * @param <T> The type of object that will be created.
   */
  public interface Factory<T> {
    T create();
  }

  /**
   * Resetter that is used to clear any state before returning an object to a pool to be reused.
   *
   * @param <T> The type of object this resetter handles.
   */
  public interface Resetter<T> {
    void reset(@NonNull T object);
  }

  /**
   * Indicates the implementing class can be safely returned to a pool.
   */
  public interface Poolable {
    @NonNull
    StateVerifier getVerifier();
  }

  // Public API.
  @NonNull
  @SuppressWarnings("unchecked")
  public static <T extends Poolable> Pools.Pool<T> create(
      int size, @NonNull Factory<T> factory) {
    // The pool holds at most size instances. The unchecked cast works because NO_OP_RESETTER never
    // touches its argument, so it fits any T.
    return build(new Pools.SynchronizedPool<T>(size), factory, (Resetter<T>) (Resetter<?>) NO_OP_RESETTER);
  }

  // Public API.
  @NonNull
  public static <T> Pools.Pool<List<T>> createListPool() {
    Factory<List<T>> factory = new ListFactory<>();
    Resetter<List<T>> resetter = new ListResetter<>();

    // List pools keep up to POOL_MAX_SIZE (20) lists. Each list is cleared by ListResetter before
    // it goes back into the pool.
    return build(new Pools.SynchronizedPool<List<T>>(POOL_MAX_SIZE), factory, resetter);
  }

  @NonNull
  public static <T> Pools.Pool<T> build(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
      @NonNull Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  /**
   * Capacity of the pools created by {@link #createListPool()}.
   */
  private static final int POOL_MAX_SIZE = 20;

  public static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
    @Override
    public void reset(@NonNull Object object) {
      // Do nothing.
    }
  };

  /**
   * Pool wrapper that uses a {@link Factory} to create new instances when the pool is empty and
   * a {@link Resetter} to reset objects before they return to the pool.
   *
   * @param <T> The type of object this pool will pool.
   */
  public static final class FactoryPool<T> implements Pools.Pool<T> {
    public final Factory<T> factory;
    public final Resetter<T> resetter;
    public final Pools.Pool<T> pool;

    public FactoryPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
        @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // An empty pool returns null, so the factory is then asked for a new instance.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Created new " + result.getClass());
        }
      }
      // Marks a reused Poolable as live again. The cast requires its verifier to be a
      // StateVerifier.DefaultVerifier, otherwise a ClassCastException is thrown.
      if (result instanceof Poolable) {
        ((StateVerifier.DefaultVerifier) ((Poolable) result).getVerifier()).isReleased = false;
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      // The released flag is set before reset and before the pool is offered the instance. Any
      // later throwIfRecycled call then fails, even if the pool is full and drops it.
      if (instance instanceof Poolable) {
        ((StateVerifier.DefaultVerifier) ((Poolable) instance).getVerifier()).isReleased = true;
      }
      resetter.reset(instance);
      // Returns false when the pool is already full.
      return pool.release(instance);
    }
  }
}
