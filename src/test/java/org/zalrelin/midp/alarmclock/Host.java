package org.zalrelin.midp.alarmclock;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the MIDlet in headless MicroEmulator 2.0.1, the way its window does. */
final class Host {
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static Common common;
    private static AlarmClock running;

    /** Starts a new AlarmClock; fresh drops the record store of earlier starts. */
    static AlarmClock start(boolean fresh) {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
            };
            common = new Common(context);
            common.initDevice(new ArrayList<>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false));
        }
        if (running != null && MIDletBridge.getMIDletContext(running) != null) {
            running.destroyApp(true);
        }
        if (screen.getDisplayImage() != null) {
            // Grey out the last screen, so that what a test reads was painted by this start.
            java.awt.Graphics g = ((J2SEMutableImage) screen.getDisplayImage()).getImage().getGraphics();
            g.setColor(java.awt.Color.GRAY);
            g.fillRect(0, 0, 1000, 1000);
        }
        if (fresh) {
            // An empty store that, like the host's file store, outlives a restart of the MIDlet.
            common.setRecordStoreManager(new MemoryRecordStoreManager() {
                public void init() {
                }
            });
        }
        common.startMidlet(AlarmClock.class, null);
        running = (AlarmClock) MIDletBridge.getCurrentMIDlet();
        return running;
    }

    /** Presses a command of the current screen, as the host's soft keys do. */
    static void press(AlarmClock midlet, Command command) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command);
    }

    /** Selects a menu item and presses the menu's select command. */
    static void select(AlarmClock midlet, int item) {
        midlet.menuList.setSelectedIndex(item, true);
        press(midlet, midlet.selectCommand);
    }

    static Displayable current(AlarmClock midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The pixel where both hands start: the face's centre, with room for three small lines. */
    static int faceCentre(AlarmClock midlet) {
        int width = midlet.mainScreen.getWidth();
        int radius = Math.min(width, midlet.mainScreen.getHeight() - 10 - 3 * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2;
        return pixel(width / 2, radius);
    }

    /** The pixel at (x, y) of the current canvas, as the host last painted it. */
    static int pixel(int x, int y) {
        org.microemu.device.impl.Rectangle at = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        return image.getRGB(at.x + x, at.y + y) & 0xffffff;
    }

    /** Whether a soft key of the host offers the command. */
    static boolean shows(Command command) {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            if (((SoftButton) button).getCommand() == command) {
                return true;
            }
        }
        return false;
    }

    /** The time the clock shows, in milliseconds. */
    static long shownTime(AlarmClock midlet) {
        try {
            java.lang.reflect.Field calendar = ClockCanvas.class.getDeclaredField("calendar");
            calendar.setAccessible(true);
            return ((java.util.Calendar) calendar.get(midlet.mainScreen)).getTime().getTime();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The strings that the clock draws when it is painted now. */
    static java.util.List<String> drawnText(AlarmClock midlet) {
        java.util.List<String> drawn = new ArrayList<>();
        J2SEMutableImage image = new J2SEMutableImage(midlet.mainScreen.getWidth(), midlet.mainScreen.getHeight());
        midlet.mainScreen.paint(new J2SEDisplayGraphics((java.awt.Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    /** Waits up to two seconds for the condition. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }
}
