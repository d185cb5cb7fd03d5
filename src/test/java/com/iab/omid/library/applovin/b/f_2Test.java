/*
 * Robolectric tests that check only through the calls shown. After a(0.5f), d() must return 0.5
 * and a session added to the collection from a.a().c() must see that volume on its state
 * publisher. The start, toggle and stop calls must switch the TreeWalker's running flag, the
 * observing flag and the b.a() state as asserted.
 */
package com.iab.omid.library.applovin.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iab.omid.library.applovin.walking.TreeWalker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class f_2Test {

    @Test
    public void volumeIsStoredAndPushedToEveryActiveSession() {
        com.iab.omid.library.applovin.adsession.a session = new com.iab.omid.library.applovin.adsession.a();
        // Adds the session before the volume is set, so the pushed value can be checked on it.
        a.a().c().add(session);

        f_2.a().a(0.5f);

        // A zero delta demands exact equality with 0.5f.
        assertEquals(0.5f, f_2.a().d(), 0f);
        assertEquals(0.5f, session.getAdSessionStatePublisher().volume, 0f);
    }

    @Test
    public void startStopAndStateDriveTheTreeWalkerAndObserver() {
        f_2 state = f_2.a();
        TreeWalker walker = TreeWalker.getInstance();
        state.a(RuntimeEnvironment.getApplication());

        // After b(), the walker must run, observing must be on and the state must be among b.a()'s
        // listeners.
        state.b();
        assertTrue(walker.running);
        assertTrue(state.e.observing);
        assertTrue(b.a().listeners.contains(state));

        // a(false) must stop the walker and a(true) must start it again.
        state.a(false);
        assertFalse(walker.running);
        state.a(true);
        assertTrue(walker.running);

        // After c(), the walker must stop, observing must end and b.a() must no longer report
        // started.
        state.c();
        assertFalse(walker.running);
        assertFalse(state.e.observing);
        assertFalse(b.a().started);
    }
}
