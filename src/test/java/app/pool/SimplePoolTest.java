/*
 * Checks SimplePool, a fixed-capacity stack of released objects. It is tested through the pool
 * StateHolder fills when it takes back adapter updates, and directly with a capacity of two and
 * with the default capacity.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.support.AdapterUpdate;
import app.webview2.StateHolder;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimplePoolTest {

    @Test
    public void adapterOpsClearedByStateHolderComeBackLastInFirstOut() {
        StateHolder ops = new StateHolder((app.adapter.UpdateCallback) null);
        AdapterUpdate first = new AdapterUpdate();
        AdapterUpdate second = new AdapterUpdate();
        ArrayList hidden = new ArrayList();
        hidden.add(first);
        hidden.add(second);
        // releaseUpdates moves each update into the primary pool and empties the list. The last
        // update added is the first acquired.
        ops.releaseUpdates(hidden);

        SimplePool pool = (SimplePool) ops.primary;
        assertTrue(hidden.isEmpty());
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void fullPoolDropsReleasesAndCheckedReleaseRefusesPooledObject() {
        // The same steps run at both capacities. Math.min lets one assertion hold for both,
        // because the third release is dropped only when the pool already holds two objects.
        for (SimplePool pool : new SimplePool[] {new SimplePool(2), new SimplePool()}) {
            Object a = new Object();
            assertTrue(pool.releaseChecked(a));
            IllegalStateException twice = assertThrows(IllegalStateException.class, () -> pool.releaseChecked(a));
            assertEquals("Already in the pool!", twice.getMessage());
            assertEquals(1, pool.getSize());
            // Equal is not identical: a distinct object is taken.
            assertTrue(pool.releaseChecked(new String("x")));
            pool.release(new Object());
            assertEquals(Math.min(3, pool.getPool().length), pool.getSize());
            pool.acquire();
            // Acquiring nulls the slot it took, so the pool keeps no reference to an object it has
            // handed out.
            assertNull(pool.getPool()[pool.getSize()]);
        }
        SimplePool full = new SimplePool(1);
        full.release(new Object());
        assertFalse(full.releaseChecked(new Object()));
        assertEquals(1, full.getSize());
        // A capacity of zero is rejected when the pool is built.
        assertThrows(IllegalArgumentException.class, () -> new SimplePool(0));
    }
}
