/*
 * Checks that a pool from FactoryPools hands back released instances, flags them as recycled until
 * they are acquired again, and that its list pool empties a list before handing it out again.
 */
package i.b.a.u.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    static class Item implements FactoryPools.Poolable {
        final StateVerifier.DefaultVerifier verifier = new StateVerifier.DefaultVerifier();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void poolReusesReleasedInstancesAndMarksTheirState() {
        Pools.Pool<Item> pool = FactoryPools.create(1, Item::new);
        Item item = pool.acquire();
        assertTrue(pool.release(item));
        assertThrows(IllegalStateException.class, item.verifier::throwIfRecycled);

        assertSame(item, pool.acquire());
        // Passing here shows that acquiring cleared the recycled mark set by release.
        item.verifier.throwIfRecycled();

        // A full pool drops the instance, which still counts as released.
        pool.release(item);
        Item extra = new Item();
        assertFalse(pool.release(extra));
        assertTrue(extra.verifier.isReleased);
    }

    @Test
    public void listPoolHandsBackClearedLists() {
        Pools.Pool<List<String>> pool = FactoryPools.createListPool();
        List<String> list = pool.acquire();
        list.add("left over");
        pool.release(list);

        // The released list waits in the pool, so the same object comes back with its leftover
        // entry removed.
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }
}
