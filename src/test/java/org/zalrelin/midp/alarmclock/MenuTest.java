/*
 * Drives the menu of the clock through the headless host: back opens it, and each test selects
 * items and presses commands the way soft keys would. Text boxes and the alarm form are checked
 * for the value they show, for refusing bad input while staying current, and for saving. Settings
 * are written to the record store when item zero or exit is used. A start with fresh false then
 * reads them back. Record store contents, pause and resume, and the range checks of setAlarm are
 * covered too.
 */
package org.zalrelin.midp.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /** Opens a menu item's box, checks the value it shows, sees an empty Save refused, then saves the text. */
    private static void saveInBox(AlarmClock midlet, int item, TextBox box, String shown, String text) {
        Host.select(midlet, item);
        assertSame(box, Host.current(midlet));
        assertEquals(shown, box.getString());
        box.setString("");
        Host.press(midlet, midlet.saveCommand);
        assertSame(box, Host.current(midlet));
        box.setString(text);
        Host.press(midlet, midlet.saveCommand);
        assertSame(midlet.menuList, Host.current(midlet));
    }

    /**
     * Opening the menu cancels the alarm timer; item zero arms it again and saves settings, so a
     * newly built AlarmSettings reads the snooze of 9.
     */
    @Test
    public void backOpensTheMenuAndItemZeroReturnsArmedAndSaved() {
        AlarmClock midlet = Host.start(true);
        midlet.getSettings().setAlarmOn(true);
        Host.press(midlet, midlet.backCommand);
        assertSame(midlet.menuList, Host.current(midlet));
        assertNull(midlet.alarmTimer);
        midlet.getSettings().setSnoozeMinutes(9);
        Host.select(midlet, AlarmClock.MENU_ITEM_0);
        assertSame(midlet.mainScreen, Host.current(midlet));
        assertNotNull(midlet.alarmTimer);
        assertEquals(9, new AlarmSettings().getSnoozeMinutes());
    }

    @Test
    public void snoozeBoxShowsSavesRefusesAndCancels() {
        AlarmClock midlet = Host.start(true);
        // A time adjust of 3 set beforehand must survive editing the snooze box.
        midlet.getSettings().setTimeAdjust(3);
        Host.press(midlet, midlet.backCommand);
        // The snooze box shows the default of 5 minutes.
        saveInBox(midlet, AlarmClock.MENU_ITEM_1, midlet.intervalBox, "5", "7");
        Host.select(midlet, AlarmClock.MENU_ITEM_1);
        midlet.intervalBox.setString("9");
        // Cancel leaves the saved 7 in place, not the 9 typed afterwards.
        Host.press(midlet, midlet.cancelCommand);
        assertSame(midlet.menuList, Host.current(midlet));
        assertEquals(7, midlet.getSettings().getSnoozeMinutes());
        assertEquals(3, midlet.getSettings().getTimeAdjust());
    }

    @Test
    public void timeAdjustBoxShiftsTheShownTime() {
        AlarmClock midlet = Host.start(true);
        Host.press(midlet, midlet.backCommand);
        // Shift the clock into the noon hour, which the 12-hour time line shows as 12.
        long hour = 60 * 60 * 1000;
        // Adding 24 keeps the shift positive; at 15 h, for example, adjust is 21 and (15 + 21) %
        // 24 is 12.
        long adjust = 12 + 24 - System.currentTimeMillis() / hour % 24;
        saveInBox(midlet, AlarmClock.MENU_ITEM_3, midlet.timeBox, "0", Long.toString(adjust));
        // Saving the time adjust must not touch the snooze minutes.
        assertEquals(5, midlet.getSettings().getSnoozeMinutes());
        Host.select(midlet, AlarmClock.MENU_ITEM_0);
        // The shown time must be within one second of now plus the adjust in hours.
        assertTrue(Host.waitFor(() -> Math.abs(Host.shownTime(midlet) - System.currentTimeMillis() - adjust * hour) < 1000));
        assertTrue(Host.drawnText(midlet).stream().anyMatch(text -> text.startsWith("12:")));
    }

    /**
     * 14:30 shows as hour 2 with the first choice selected. Hour 30 and an empty minute are each
     * refused and keep 14. Clearing the choice gives 7:05 in the morning.
     */
    @Test
    public void alarmFormShowsSavesAndRefusesBadTimes() {
        AlarmClock midlet = Host.start(true);
        AlarmSettings settings = midlet.getSettings();
        settings.setAlarm(14, 30);
        Host.press(midlet, midlet.backCommand);
        Host.select(midlet, AlarmClock.MENU_ITEM_2);
        assertSame(midlet.settingsForm, Host.current(midlet));
        TextField hour = (TextField) midlet.settingsForm.get(0);
        TextField minute = (TextField) midlet.settingsForm.get(1);
        ChoiceGroup pm = (ChoiceGroup) midlet.settingsForm.get(2);
        assertEquals("2", hour.getString());
        assertEquals("30", minute.getString());
        assertTrue(pm.isSelected(0));
        hour.setString("30");
        Host.press(midlet, midlet.saveCommand);
        assertSame(midlet.settingsForm, Host.current(midlet));
        hour.setString("7");
        minute.setString("");
        Host.press(midlet, midlet.saveCommand);
        assertSame(midlet.settingsForm, Host.current(midlet));
        assertEquals(14, settings.getHours(false));
        minute.setString("5");
        pm.setSelectedIndex(0, false);
        Host.press(midlet, midlet.saveCommand);
        assertSame(midlet.menuList, Host.current(midlet));
        assertEquals(7, settings.getHours(false));
        assertEquals(5, settings.getMinutes(false));
    }

    @Test
    public void displaySwitchesFlipAndTheLayoutFollows() {
        AlarmClock midlet = Host.start(true);
        AlarmSettings settings = midlet.getSettings();
        // At start the face is shown, so the centre where both hands start is painted black.
        assertTrue(Host.waitFor(() -> Host.faceCentre(midlet) == 0));
        Host.press(midlet, midlet.backCommand);
        // Items 4, 5, 6 and 8 each flip one display switch; all four start on and end off here.
        Host.select(midlet, AlarmClock.MENU_ITEM_4);
        Host.select(midlet, AlarmClock.MENU_ITEM_5);
        Host.select(midlet, AlarmClock.MENU_ITEM_6);
        Host.select(midlet, AlarmClock.MENU_ITEM_8);
        assertSame(midlet.menuList, Host.current(midlet));
        assertFalse(settings.isShowFace());
        assertFalse(settings.isShowTime());
        assertFalse(settings.isShowDate());
        assertFalse(settings.isShowAlarmLine());
        // Selecting item 5 again turns the time line back on, so the switches toggle rather than
        // only clear.
        Host.select(midlet, AlarmClock.MENU_ITEM_5);
        assertTrue(settings.isShowTime());
        Host.select(midlet, AlarmClock.MENU_ITEM_0);
        // No face: the hands' centre is blank.
        assertTrue(Host.waitFor(() -> Host.faceCentre(midlet) == 0xffffff));
    }

    @Test
    public void aboutOkReturnsToTheMenu() {
        AlarmClock midlet = Host.start(true);
        Host.press(midlet, midlet.backCommand);
        Host.select(midlet, AlarmClock.MENU_ITEM_9);
        assertSame(midlet.alert, Host.current(midlet));
        // Dismissing the about alert returns to the menu, not to the clock.
        Host.press(midlet, Alert.DISMISS_COMMAND);
        assertSame(midlet.menuList, Host.current(midlet));
    }

    /**
     * The first start saves through item zero, and the second start, with fresh false, reuses the
     * same memory store.
     */
    @Test
    public void settingsSavedOnItemZeroAreReadAtTheNextStart() {
        AlarmClock first = Host.start(true);
        AlarmSettings settings = first.getSettings();
        settings.setTimeAdjust(-3);
        settings.setAlarm(6, 15);
        settings.setSnoozeMinutes(12);
        settings.setShowFace(false);
        settings.setShowDate(false);
        settings.setShowTime(false);
        settings.setShowAlarmLine(false);
        settings.setAlarmOn(true);
        Host.press(first, first.backCommand);
        Host.select(first, AlarmClock.MENU_ITEM_0);
        AlarmSettings read = Host.start(false).getSettings();
        assertEquals(-3, read.getTimeAdjust());
        // 6:15 is 21,600,000 plus 900,000, or 22,500,000 ms.
        assertEquals(6 * 60 * 60 * 1000 + 15 * 60 * 1000, read.getTime(false));
        assertEquals(12, read.getSnoozeMinutes());
        assertFalse(read.isShowFace());
        assertFalse(read.isShowDate());
        assertFalse(read.isShowTime());
        assertFalse(read.isShowAlarmLine());
        assertTrue(read.isAlarmOn());
    }

    /**
     * A record of four longs is stored before settings are built; construction falls back to
     * defaults and leaves no record store behind.
     */
    @Test
    public void recordOfAnotherVersionIsDropped() throws Exception {
        Host.start(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(3);
        out.writeLong(4);
        out.writeLong(0);
        out.writeLong(9);
        RecordStore store = RecordStore.openRecordStore("", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        AlarmSettings settings = new AlarmSettings();
        assertEquals(0, settings.getTimeAdjust());
        assertEquals(5, settings.getSnoozeMinutes());
        // listRecordStores returns null when the suite has no record stores, so the store was
        // deleted.
        assertNull(RecordStore.listRecordStores());
    }

    /**
     * Exit ends the MIDlet, so it is no longer current, and saves the snooze of 11 on the way out.
     */
    @Test
    public void exitSavesAndEnds() {
        AlarmClock midlet = Host.start(true);
        midlet.getSettings().setSnoozeMinutes(11);
        Host.press(midlet, midlet.exitCommand);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(11, new AlarmSettings().getSnoozeMinutes());
    }

    /**
     * After pauseApp and startApp the menu is shown again, not the clock.
     */
    @Test
    public void resumeShowsTheScreenThatWasCurrent() {
        AlarmClock midlet = Host.start(true);
        Host.press(midlet, midlet.backCommand);
        midlet.pauseApp();
        midlet.startApp();
        assertSame(midlet.menuList, Host.current(midlet));
    }

    /**
     * Hours from 0 to 23 and minutes from 0 to 59 are accepted; out-of-range calls return false
     * and leave the time at 0.
     */
    @Test
    public void setAlarmKeepsTheTimeWithinADay() {
        AlarmSettings settings = Host.start(true).getSettings();
        assertFalse(settings.setAlarm(-1, 0));
        assertFalse(settings.setAlarm(24, 0));
        assertFalse(settings.setAlarm(0, -1));
        assertFalse(settings.setAlarm(0, 60));
        assertEquals(0, settings.getTime(false));
        assertTrue(settings.setAlarm(23, 59));
        assertEquals(23, settings.getHours(false));
        assertEquals(59, settings.getMinutes(false));
    }
}
