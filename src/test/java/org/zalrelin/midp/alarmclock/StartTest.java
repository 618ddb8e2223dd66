/*
 * Starts a fresh clock and checks its first paint and its tracking of real time.
 */
package org.zalrelin.midp.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsThePaintedClock() throws Exception {
        AlarmClock midlet = Host.start(true);
        assertSame(midlet.mainScreen, Host.current(midlet));
        // The face centre turns black once painted.
        assertTrue(Host.waitFor(() -> Host.faceCentre(midlet) == 0));
        // The pixel at (2, 2) near the corner is white.
        assertEquals(0xffffff, Host.pixel(2, 2));
    }

    @Test
    public void clockFollowsTheTime() throws Exception {
        AlarmClock midlet = Host.start(true);
        // The short wait lets the clock set its calendar. The shown time must be within one second
        // of now and advance by a second within two seconds.
        Thread.sleep(500);
        long before = Host.shownTime(midlet);
        assertTrue(Math.abs(before - System.currentTimeMillis()) < 1000);
        assertTrue(Host.waitFor(() -> Host.shownTime(midlet) >= before + 1000));
    }
}
