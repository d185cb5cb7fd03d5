package i.b.a.u.pool;

/**
 * See {@link androidx.core.util.Pools.Pool} and {@link FactoryPools}.
 *
 * <p>This class is used to track <b>only</b> mis-states related to object pooling.
 * The goal is not to make sure the object is absolutely in correct state (it's the job of the
 * object itself), rather, the goal is to catch pooling related programming errors. For example,
 * if you call {@link #throwIfRecycled()} at the very beginning of some method, it doesn't
 * guarantee that the object is in correct state to execute the method, but it always ensures this
 * object is in "not-recycled" state.
 */
public abstract class StateVerifier {

  /**
   * Package-private, so subclasses can only be declared in this package.
   */
  StateVerifier() {
    // Force StateVerifiers to be in package.
  }

  /**
   * Throws {@link IllegalStateException} if the object is in 'recycled' state.
   */
  public abstract void throwIfRecycled();

  public static class DefaultVerifier extends StateVerifier {
    /**
     * Set on release and cleared on acquire. Volatile, so a change made on one thread is seen by
     * throwIfRecycled on another.
     */
    public volatile boolean isReleased;

    @Override
    public void throwIfRecycled() {
      if (isReleased) {
        throw new IllegalStateException("Already released");
      }
    }
  }
}
