/*
 * Prints messages to standard output only when the constant DEBUG is true.
 */
package org.zalrelin.midp.alarmclock;

class Logger {
    static final boolean DEBUG = false;

    public static void log(String msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }
}
