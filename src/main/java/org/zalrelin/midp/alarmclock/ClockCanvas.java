/*
 * Draws a full-screen clock: an analog face, the date, the digital time and an alarm status line,
 * each shown or hidden by AlarmSettings. showNotify rebuilds the face image and starts a thread
 * that samples the current time, shifted by the hour adjustment, about every 400 ms and requests
 * repaints. hideNotify clears the thread field, which ends that loop. paint clears and redraws the
 * fixed parts only when needsRedraw is set (on show, on a mode change or when the date changes),
 * and redraws the hands and the time line on the other passes. getFaceSize and getLineY share one
 * layout in which the face takes the space left after the enabled text lines.
 */
package org.zalrelin.midp.alarmclock;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.zalrelin.midp.common.AppState;

final class ClockCanvas extends Canvas implements Runnable {
    /**
     * MODE_RINGING replaces the alarm time in the status line with fixed text; MODE_SNOOZED shows
     * the snooze time followed by a suffix.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_RINGING = 1;
    public static final int MODE_SNOOZED = 2;

    private static final int COLOR_WHITE = 0xffffff;
    private static final int COLOR_BLACK = 0x000000;

    private static final int ZERO_OFFSET = 0;

    private AlarmClock clock;

    private Font smallFont;
    private Font largeFont;

    /**
     * The last sampled time. The run thread replaces it with a new object and paint reads from it.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Reused for the alarm line so that paint does not allocate a new buffer each time.
     */
    private StringBuffer textBuffer = new StringBuffer(64);
    /**
     * run loops only while it is still the thread stored here, so clearing or replacing this field
     * stops the previous thread.
     */
    private Thread thread = null;
    private int mode;
    /**
     * When true, paint clears the screen and draws every part; paint sets it back to false at the
     * end.
     */
    private boolean needsRedraw = true;

    private int width;
    private int height;

    /**
     * Indexed by Calendar.MONTH, so it must hold twelve entries, from index 0 to 11.
     */
    private static final String[] monthNames = new String[] { decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("") };

    private int centerX;

    /**
     * The dial with its tick marks, prerendered; the hands are drawn over it on each paint.
     */
    private Image faceImage;

    private static final int HAND_HOUR = 0;
    private static final int HAND_MINUTE = 1;
    private static final int HAND_SECOND = 2;

    public ClockCanvas(AlarmClock clock) {
        boolean flag = AlarmClock.controlFlag;
        this.clock = clock;
        width = getWidth();
        // Keeps 10 pixels at the bottom of the screen out of the layout.
        height = getHeight() - 10;
        centerX = width / 2;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        buildFaceImage();
        if (AppState.state != 0) {
            AlarmClock.controlFlag = !flag;
        }
    }

    /**
     * Forces a full redraw and flushes it at once through serviceRepaints, so the alarm line
     * changes immediately.
     */
    void setMode(int mode) {
        this.mode = mode;
        needsRedraw = true;
        repaint();
        serviceRepaints();
    }

    /**
     * The face size depends on which text lines are enabled, so rebuilding here picks up settings
     * changed while the canvas was hidden.
     */
    protected void showNotify() {
        buildFaceImage();
        thread = new Thread(this);
        thread.start();
        super.showNotify();
        needsRedraw = true;
        repaint();
        serviceRepaints();
    }

    protected void hideNotify() {
        // Makes the identity check in run fail, so the loop ends after its current sleep.
        thread = null;
        super.hideNotify();
    }

    public void run() {
        boolean flag = AlarmClock.controlFlag;
        Thread t = Thread.currentThread();
        // With the flag set, the first pass runs before the thread is checked.
        boolean skipCheck = flag;
        while (skipCheck || t == thread) {
            skipCheck = false;
            try {
                Calendar now = Calendar.getInstance();
                // Shifts the time by whole hours; for example, a timeAdjust of -2 subtracts
                // 7,200,000 ms.
                now.setTime(new Date(now.getTime().getTime() + clock.getSettings()
                        .getTimeAdjust() * 1000 * 60 * 60));
                if (!flag) {
                    // A change of day forces a full redraw so the date line updates after
                    // midnight.
                    if (now.get(Calendar.DATE) != calendar.get(Calendar.DATE)) {
                        Logger.log(decode(""));
                        needsRedraw = true;
                    }
                    calendar = now;
                    repaint();
                    // Sampling every 400 ms keeps the shown seconds within about half a second of
                    // the clock.
                    Thread.sleep(400);
                }
            } catch (InterruptedException ex) {
                // swallow
            }
        }
    }

    public void paint(Graphics g) {
        boolean flag = AlarmClock.controlFlag;

        if (!flag & needsRedraw) {
            g.setColor(COLOR_WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(smallFont);
            g.setColor(COLOR_BLACK);
            // Without the face, a title and a rule line go at the top, and getLineY places the
            // other lines below them.
            if (!clock.getSettings().isShowFace()) {
                g.setFont(smallFont);
                g.setColor(COLOR_BLACK);
                g.drawString(decode(""), width / 2, ZERO_OFFSET, Graphics.HCENTER
                        | Graphics.TOP);
                g.drawLine(0, smallFont.getHeight(), width, smallFont.getHeight());
            }
            if (clock.getSettings().isShowDate()) {
                g.setFont(smallFont);
                g.setColor(COLOR_BLACK);
                int lineY = getLineY(0);
                g.drawString(formatDate(), centerX, lineY, Graphics.HCENTER
                        | Graphics.TOP);
            }
            if (clock.getSettings().isShowAlarmLine()) {
                int lineY = getLineY(2);
                g.setFont(smallFont);
                g.setColor(COLOR_BLACK);
                textBuffer.setLength(0);
                // The status line is a prefix followed by the ringing text, an alarm time or the
                // off text.
                textBuffer.append(decode(""));
                if (clock.getSettings().isAlarmOn()) {
                    if (mode == MODE_RINGING) {
                        textBuffer.append(decode(""));
                    } else {
                        // Uses the snooze time when snoozed and the alarm time otherwise; -1
                        // leaves out the seconds.
                        textBuffer.append(formatTime(clock.getSettings().getHours(mode == MODE_SNOOZED), clock.getSettings().getMinutes(mode == MODE_SNOOZED), -1));
                        if (mode == MODE_SNOOZED) {
                            textBuffer.append(decode(""));
                        }
                    }
                } else {
                    textBuffer.append(decode(""));
                }
                g.drawString(textBuffer.toString(), centerX, lineY, Graphics.HCENTER
                        | Graphics.TOP);
            }
        }
        // The face image is copied on every pass, which covers the previous hands before the new
        // ones are drawn.
        if (!flag && clock.getSettings().isShowFace()) {
            int radius = getFaceSize() / 2;
            int handRadius = radius - 2;
            g.drawImage(faceImage, centerX - radius, 0, Graphics.TOP
                    | Graphics.LEFT);
            // 6 degrees per minute, measured clockwise from 12 because x uses sine and y subtracts
            // cosine. Example: at 15 minutes the angle is 90, so the hand ends at centerX +
            // handRadius and at height radius.
            int angle = calendar.get(Calendar.MINUTE) * 360 / 60;
            drawHand(g, centerX, radius, centerX + handRadius
                    * Trig.sin(angle) / 1000,
                    radius - handRadius * Trig.cos(angle) / 1000);
            // 30 degrees per hour (Calendar.HOUR runs from 0 to 11) plus half a degree per minute;
            // 3:30 gives 90 + 15 = 105. Dividing by 1500 instead of 1000 makes this hand
            // two-thirds as long.
            angle = (calendar.get(Calendar.HOUR) * 360 / 12)
                    + (calendar.get(Calendar.MINUTE) * 360 / (60 * 12));
            drawHand(g, centerX, radius, centerX + handRadius
                    * Trig.sin(angle) / 1500,
                    radius - handRadius * Trig.cos(angle) / 1500);
        }
        // When no full redraw happened, only the strip of the time line is blanked in white before
        // the new time is drawn.
        if (flag ? needsRedraw : clock.getSettings().isShowTime()) {
            g.setColor(COLOR_BLACK);
            int lineY = getLineY(1);
            // The large font is used only when the face is hidden, which matches the large-font
            // slot that getLineY reserves in that layout.
            if (flag || !clock.getSettings().isShowFace()) {
                g.setFont(largeFont);
            } else {
                g.setFont(smallFont);
            }
            if (!needsRedraw) {
                g.setColor(COLOR_WHITE);
                g.fillRect(0, lineY, width, g.getFont().getHeight());
            }
            g.setColor(COLOR_BLACK);
            g.drawString(formatTime(calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), calendar
                            .get(Calendar.SECOND)), centerX, lineY,
                    Graphics.HCENTER | Graphics.TOP);
        }
        needsRedraw = false;
    }

    /**
     * Five lines offset by one pixel give a stroke about three pixels thick.
     */
    private void drawHand(Graphics g, int beginX, int beginY, int endX, int endY) {
        g.drawLine(beginX, beginY, endX, endY);
        g.drawLine(beginX - 1, beginY, endX - 1, endY);
        g.drawLine(beginX + 1, beginY, endX + 1, endY);
        g.drawLine(beginX, beginY - 1, endX, endY - 1);
        g.drawLine(beginX, beginY + 1, endX, endY + 1);
    }

    private int getLineY(int line) {
        boolean flag = AlarmClock.controlFlag;
        boolean showFace = clock.getSettings().isShowFace();
        if (flag) {
            return showFace ? 1 : 0;
        }
        if (showFace) {
            int y = 0 + getFaceSize();
            switch (line) {
            case 1:
                if (clock.getSettings().isShowDate()) {
                    y += smallFont.getHeight();
                }
                break;
            case 2:
                if (clock.getSettings().isShowDate()) {
                    y += smallFont.getHeight();
                }
                if (clock.getSettings().isShowTime()) {
                    y += smallFont.getHeight();
                }
                break;
            }
            return y;
        }
        switch (line) {
        case 0:
            return 0 + smallFont.getHeight() + 5;
        case 1:
            return 0 + 2 * smallFont.getHeight() + 5;
        case 2:
            return 0 + 2 * smallFont.getHeight() + 5 + largeFont.getHeight();
        }
        return 0;
    }

    /**
     * Uses a 12-hour clock in which hour 0 and hour 12 both show as 12. For example, 13, 5, 7
     * gives "1:05:07" plus the suffix chosen by pm, and seconds of -1 leave out the seconds part.
     */
    private String formatTime(long hours, long minutes, long seconds) {
        StringBuffer b = new StringBuffer(16);
        boolean pm = false;
        if (hours >= 12) {
            pm = true;
            hours -= 12;
        }
        b.append(hours == 0 ? 12 : hours);
        b.append(':');
        if (minutes < 10) {
            b.append('0');
        }
        b.append(minutes);
        if (seconds != -1) {
            b.append(':');
            if (seconds < 10) {
                b.append('0');
            }
            b.append(seconds);
        }
        if (pm) {
            b.append(decode(""));
        } else {
            b.append(decode(""));
        }
        return b.toString();
    }

    private String formatDate() {
        // Month name, a space, the day of the month, a separator string, then the year.
        return monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DATE) + decode("") + calendar.get(Calendar.YEAR);
    }

    /**
     * Fills a white square, then draws twelve ticks, one every 30 degrees, from the rim inward.
     * Ticks at 0, 90, 180 and 270 degrees reach to 4/5 of the radius and the rest to 9/10; with a
     * radius of 50, that is 10 pixels against 5.
     */
    private void buildFaceImage() {
        boolean flag = AlarmClock.controlFlag;
        int size = getFaceSize();
        int radius = size / 2;
        faceImage = Image.createImage(size, size);
        Graphics g = faceImage.getGraphics();
        g.setGrayScale(255);
        g.fillRect(0, 0, size, size);
        g.setGrayScale(0);
        for (int i = 0; i < 360; i += 30) {
            int len;
            if (flag)
                len = i % 90 / 10;
            else if (i % 90 == 0)
                len = radius * 4 / 5;
            else
                len = radius * 9 / 10;
            g.drawLine(radius + radius * Trig.sin(i) / 1000, radius + radius
                    * Trig.cos(i) / 1000, radius + len * Trig.sin(i) / 1000,
                    radius + len * Trig.cos(i) / 1000);
        }
    }

    /**
     * Removes one small-font line from the available height for each enabled text line and caps
     * the result at the width. Example: a height of 170 with a font height of 15 and all three
     * lines on leaves 125, and a width of 120 makes the face 120.
     */
    private int getFaceSize() {
        int h = height;
        if (clock.getSettings().isShowDate()) {
            h -= 0 + smallFont.getHeight();
        }
        if (clock.getSettings().isShowTime()) {
            h -= 0 + smallFont.getHeight();
        }
        if (clock.getSettings().isShowAlarmLine()) {
            h -= 0 + smallFont.getHeight();
        }
        return Math.min(width, h);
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
                key = 47;
                break;
            case 1:
                key = 90;
                break;
            case 2:
                key = 86;
                break;
            case 3:
                key = 5;
                break;
            default:
                key = 16;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
