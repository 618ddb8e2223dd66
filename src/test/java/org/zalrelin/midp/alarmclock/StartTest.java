package org.zalrelin.midp.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsThePaintedClock() throws Exception {
        AlarmClock midlet = Host.start(true);
        assertSame(midlet.mainScreen, Host.current(midlet));
        // Both hands start at the face's centre; the face leaves room for three small lines.
        int width = midlet.mainScreen.getWidth();
        int radius = Math.min(width, midlet.mainScreen.getHeight() - 10 - 3 * Font.getFont(0, 0, 8).getHeight()) / 2;
        assertTrue(Host.waitFor(() -> Host.pixel(width / 2, radius) == 0));
        assertEquals(0xffffff, Host.pixel(width / 2 - radius + 2, 2));
    }

    @Test
    public void clockFollowsTheTime() throws Exception {
        AlarmClock midlet = Host.start(true);
        Thread.sleep(500);
        long before = Host.shownTime(midlet);
        assertTrue(Math.abs(before - System.currentTimeMillis()) < 1000);
        assertTrue(Host.waitFor(() -> Host.shownTime(midlet) >= before + 1000));
    }
}
