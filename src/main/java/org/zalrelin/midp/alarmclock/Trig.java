package org.zalrelin.midp.alarmclock;

final class Trig {

    public static final short[] SINE_TABLE = new short[] {
    };

    public static int sin(int deg) {
        // deg is in degrees; the result is the sine scaled by 1000.
        //
        if (deg < 0) {
            return -sin(-deg);
        }
        deg %= 360;
        if (deg < 90) {
            return SINE_TABLE[deg];
        }
        if (deg < 180) {
            return SINE_TABLE[179-deg];
        }
        // Otherwise 180 <= deg < 360
        if (deg<270) {
            return -SINE_TABLE[deg-180];
        }
        return -SINE_TABLE[359-deg];
    }

    public static int cos(int deg) {
	return sin(deg+90);
    }
}
