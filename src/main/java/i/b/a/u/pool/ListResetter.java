/*
 * Empties each list before it goes back to a pool for reuse.
 */
package i.b.a.u.pool;

import androidx.annotation.NonNull;

import java.util.List;

public class ListResetter<T> implements FactoryPools.Resetter<List<T>> {
  @Override
  public void reset(@NonNull List<T> object) {
    object.clear();
  }
}
