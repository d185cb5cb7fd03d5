package i.b.a.u.pool;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates new ArrayLists.
 *
 * @param <T> The type of object that will be stored in the lists.
 */
public class ListFactory<T> implements FactoryPools.Factory<List<T>> {
  @NonNull
  @Override
  public List<T> create() {
    // Called only when the pool is empty. Each call yields a new, empty list.
    return new ArrayList<T>();
  }
}
