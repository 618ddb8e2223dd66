/*
 * Holds two shared static counters and, when constructed, makes the given screen current.
 */
package org.zalrelin.midp.common;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class AppState {
    public static int launchCount;
    public static int state;

    public AppState(Display display, Displayable screen) {
        display.setCurrent(screen);
    }
}
