/*
 * Drives the alarm through the headless host in real time: a helper sets an alarm 0.7 s ahead,
 * leaves the menu with item zero to arm it, and waits for the ringing soft keys. The tests check
 * that menu item 7 switches arming on and off, and that stop or snooze re-arms the timer. A last
 * test checks how the next alarm time is rounded and wrapped.
 */
package org.zalrelin.midp.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlarmTest {
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** Sets the alarm, on, 0.7 s ahead of the shown time in the digital layout, arms it from the menu and waits for it. */
    private static AlarmClock ringing(long adjustHours) {
        AlarmClock midlet = Host.start(true);
        AlarmSettings settings = midlet.getSettings();
        settings.setAlarmOn(true);
        settings.setShowFace(false);
        settings.setTimeAdjust(adjustHours);
        // The alarm time is a time of day, so the shifted clock is taken modulo a day; with
        // adjustHours -5 the alarm is set five hours before the real time plus 0.7 s.
        settings.setAlarmTime((System.currentTimeMillis() + adjustHours * HOUR + 700) % DAY);
        Host.press(midlet, midlet.backCommand);
        Host.select(midlet, AlarmClock.MENU_ITEM_0);
        // The alarm is not ringing right after arming; it must ring within the two seconds that
        // waitFor allows.
        assertFalse(Host.shows(midlet.stopCommand));
        assertTrue(Host.waitFor(() -> Host.shows(midlet.stopCommand) && Host.shows(midlet.snoozeCommand)));
        // Back is not offered while the alarm rings, so the menu cannot be opened until stop or
        // snooze.
        assertFalse(Host.shows(midlet.backCommand));
        return midlet;
    }

    /**
     * Item 7 flips alarmOn; item zero arms a timer only when the alarm is on, and leaves it null
     * after a second flip.
     */
    @Test
    public void itemSevenSwitchesTheAlarm() {
        AlarmClock midlet = Host.start(true);
        Host.press(midlet, midlet.backCommand);
        Host.select(midlet, AlarmClock.MENU_ITEM_7);
        assertTrue(midlet.getSettings().isAlarmOn());
        Host.select(midlet, AlarmClock.MENU_ITEM_0);
        assertNotNull(midlet.alarmTimer);
        Host.press(midlet, midlet.backCommand);
        Host.select(midlet, AlarmClock.MENU_ITEM_7);
        Host.select(midlet, AlarmClock.MENU_ITEM_0);
        assertNull(midlet.alarmTimer);
    }

    @Test
    public void ringsAtTheAlarmTimeLessTheTimeAdjust() {
        ringing(0);
        ringing(-5);
    }

    /**
     * After stop, the normal keys return and a timer is armed again, yet nothing rings 1.5 s
     * later.
     */
    @Test
    public void stopEndsTheRingingAndArmsTheNextDay() throws Exception {
        AlarmClock midlet = ringing(0);
        Host.press(midlet, midlet.stopCommand);
        assertTrue(Host.shows(midlet.backCommand) && Host.shows(midlet.exitCommand));
        assertNotNull(midlet.alarmTimer);
        Thread.sleep(1500);
        assertFalse(Host.shows(midlet.stopCommand));
    }

    @Test
    public void snoozeArmsTheAlarmAfterTheSnoozeMinutes() {
        AlarmClock midlet = ringing(0);
        // The default snooze is five minutes; adding 20 s and truncating to the minute gives a
        // value the assert accepts within one minute of the rounded snooze time.
        long snoozed = (System.currentTimeMillis() + 5 * MINUTE + 20 * 1000) % DAY / MINUTE * MINUTE;
        Host.press(midlet, midlet.snoozeCommand);
        assertTrue(Host.shows(midlet.backCommand) && Host.shows(midlet.exitCommand));
        assertNotNull(midlet.alarmTimer);
        assertEquals(snoozed, midlet.getSettings().getTime(true), MINUTE);
    }

    @Test
    public void nextTimeIsRoundedToTheMinuteAndWrapsPastMidnight() {
        AlarmSettings settings = Host.start(true).getSettings();
        // DAY - 70500 is 23:58:49.5; five snooze minutes give 00:03:49.5 after wrapping past
        // midnight, which rounds to 00:04, or 4 * MINUTE.
        settings.updateNextTime(DAY - 70500);
        assertEquals(4 * MINUTE, settings.getTime(true));
    }
}
