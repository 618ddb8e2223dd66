/*
 * Holds the alarm clock's settings (display toggles, alarm time, snooze length and hour offset)
 * and keeps them as one record in a MIDP RecordStore. The constructor loads that record only when
 * its leading version matches. A version mismatch or a failure to open or read it makes the
 * constructor try to delete the store, so defaults stay in effect. save() writes the fields back
 * in the same order, adding the record the first time and overwriting it afterwards.
 * updateNextTime computes a snooze time that getHours and getMinutes report instead of the
 * configured alarm time when asked for the next alarm.
 */
package org.zalrelin.midp.alarmclock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class AlarmSettings {

    // Hours added to the current time when it is displayed.
    //
    private long timeAdjust = 0;

    // Milliseconds relative to midnight.
    //
    private long alarmTime = 0;

    private long snoozeMinutes = 5;

    /**
     * Snooze target in milliseconds after midnight, set only by updateNextTime; it stays 0 until
     * that is first called.
     */
    private long nextTime;

    private boolean showFace = true;
    private boolean showDate = true;
    private boolean showTime = true;
    private boolean showAlarmLine = true;
    private boolean alarmOn = false;

    /**
     * Written first in the record; the constructor discards a stored record with another value, so
     * change it whenever the field order or types change.
     */
    private static final long VERSION = 4;

    // Initial buffer size for the record holding version, timeAdjust, alarmTime,
    // snoozeMinutes, showFace, showDate, showTime, showAlarmLine, alarmOn
    //
    private static final int RECORD_SIZE = 48;

    /**
     * RMS numbers records from 1, so the single record added by the first save gets this ID.
     */
    private static final int RECORD_ID = 1;

    /**
     * Adds the snooze length plus 20 seconds, wraps the sum into one day, then truncates to a
     * whole minute. Example: 23:58:50 is 86,330,000 ms; adding 320,000 gives 86,650,000, which
     * wraps to 250,000 (00:04:10) and truncates to 240,000, which is 00:04.
     */
    void updateNextTime(long currentTime) {
        nextTime = currentTime + snoozeMinutes * 60 * 1000 + 20 * 1000;
        nextTime %= 1000 * 60 * 60 * 24;
        nextTime = (nextTime / (60 * 1000)) * (60 * 1000);
    }

    /**
     * true selects the snooze time from updateNextTime, false the configured alarm time.
     */
    long getTime(boolean nextAlarm) {
        return nextAlarm ? nextTime : alarmTime;
    }

    long getHours(boolean nextAlarm) {
        return (getTime(nextAlarm) % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
    }

    /**
     * Total minutes minus whole hours times 60. Example: 7:30 is 27,000,000 ms, giving 450 minutes
     * and 7 hours, so 450 - 420 = 30.
     */
    long getMinutes(boolean nextAlarm) {
        long ms = getTime(nextAlarm) % (1000 * 60 * 60 * 24);
        long hours = ms / (1000 * 60 * 60);
        return ms / (1000 * 60) - hours * 60;
    }

    /**
     * Unlike setAlarm, stores the raw value without a range check; getHours and getMinutes wrap it
     * into one day.
     */
    void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    /**
     * Returns false and leaves alarmTime unchanged when either value is out of range. Example: 7
     * and 30 store 27,000,000 ms.
     */
    boolean setAlarm(long hours, long minutes) {
        if (hours < 0L || hours > 23L) {
            return false;
        }
        if (minutes < 0L || minutes > 59L) {
            return false;
        }
        alarmTime = hours * 60L * 60L * 1000 + minutes * 60L * 1000L;
        return true;
    }

    long getSnoozeMinutes() {
        return snoozeMinutes;
    }

    void setSnoozeMinutes(long minutes) {
        snoozeMinutes = minutes;
    }

    long getTimeAdjust() {
        return timeAdjust;
    }

    void setTimeAdjust(long adjust) {
        this.timeAdjust = adjust;
    }

    void setShowFace(boolean showFace) {
        this.showFace = showFace;
    }

    boolean isShowFace() {
        return this.showFace;
    }

    void setShowDate(boolean show) {
        this.showDate = show;
    }

    boolean isShowDate() {
        return this.showDate;
    }

    void setShowTime(boolean show) {
        this.showTime = show;
    }

    boolean isShowTime() {
        return this.showTime;
    }

    void setShowAlarmLine(boolean show) {
        this.showAlarmLine = show;
    }

    boolean isShowAlarmLine() {
        return this.showAlarmLine;
    }

    void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }

    boolean isAlarmOn() {
        return this.alarmOn;
    }

    public AlarmSettings() {
        RecordStore store = null;
        byte[] record;
        DataInputStream in = null;
        try {
            // Passing false means a missing store throws instead of being created, so the catch
            // below runs.
            store = RecordStore.openRecordStore(decode(""), false);
            if (store.getNumRecords() != 0) {
                record = store.getRecord(RECORD_ID);
                in = new DataInputStream(new ByteArrayInputStream(record));
                // The version is read first; the remaining fields are read only on a match, in the
                // exact order save() writes them.
                long rev = in.readLong();
                if (rev == VERSION) {
                    Logger.log(decode(""));
                    timeAdjust = in.readLong();
                    alarmTime = in.readLong();
                    snoozeMinutes = in.readLong();
                    showFace = in.readBoolean();
                    showDate = in.readBoolean();
                    showTime = in.readBoolean();
                    showAlarmLine = in.readBoolean();
                    alarmOn = in.readBoolean();
                    in.close();
                    in = null;
                    store.closeRecordStore();
                    store = null;
                } else {
                    // Thrown before any field is assigned, so defaults remain and the catch
                    // deletes the outdated store.
                    throw new Exception(decode(""));
                }
            } else {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
            // Closes whatever was opened, then deletes the whole store so the next save starts
            // with a fresh record; failures here are ignored.
            Logger.log(e.toString());
            try {
                if (in != null) {
                    in.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
                RecordStore.deleteRecordStore(decode(""));
                Logger.log(decode(""));
            } catch (Exception e2) {
                // Swallow.
            }
        }
        Logger.log(decode("") + alarmTime);
        Logger.log(decode("") + timeAdjust);
        Logger.log(decode("") + snoozeMinutes);
    }

    /**
     * Writes the fields in the same order the constructor reads them; any change here must be
     * mirrored there, along with a new VERSION.
     */
    public void save() {
        RecordStore store = null;
        DataOutputStream out = null;
        try {
            // true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore(decode(""), true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(RECORD_SIZE);
            out = new DataOutputStream(bytes);
            out.writeLong(VERSION);
            out.writeLong(timeAdjust);
            out.writeLong(alarmTime);
            out.writeLong(snoozeMinutes);
            out.writeBoolean(showFace);
            out.writeBoolean(showDate);
            out.writeBoolean(showTime);
            out.writeBoolean(showAlarmLine);
            out.writeBoolean(alarmOn);
            // An empty store gets its first record (ID 1); after that the same record is
            // overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            else {
                store.setRecord(RECORD_ID, bytes.toByteArray(), 0, bytes.size());
            }
        } catch (Exception e) {
            // Swallow.
        } finally {
            // Runs whether or not the write succeeded; a failed save leaves the settings in memory
            // only.
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e2) {
                // Swallow.
            }
            Logger.log(decode("") + alarmTime);
            Logger.log(decode("") + timeAdjust);
            Logger.log(decode("") + snoozeMinutes);
        }
    }

    // Restores a string stored XORed with a repeating five-value key.
    //
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 93;
                break;
            case 1:
                key = 119;
                break;
            case 2:
                key = 112;
                break;
            case 3:
                key = 61;
                break;
            default:
                key = 119;
                break;
            }
            // XOR with the same key is its own inverse, so applying this method twice returns the
            // input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
