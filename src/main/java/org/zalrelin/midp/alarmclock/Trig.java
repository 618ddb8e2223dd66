/*
 * Integer sine and cosine for whole degrees, scaled by 1000, read from a 91-entry table for 0 to
 * 90 degrees; other angles are folded into that range.
 */
package org.zalrelin.midp.alarmclock;

final class Trig {

    public static final short[] SINE_TABLE = new short[] {
        0, 17, 35, 52, 70, 87, 105, 122, 139, 156,
        174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
        342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
        500, 515, 530, 545, 559, 574, 588, 602, 616, 629,
        643, 656, 669, 682, 695, 707, 719, 731, 743, 755,
        766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
        866, 875, 883, 891, 899, 906, 914, 921, 927, 934,
        940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
        985, 988, 990, 993, 995, 996, 998, 999, 999, 1000,
        1000
    };

    public static int sin(int deg) {
        // deg is in degrees; the result is the sine scaled by 1000.
        //
        if (deg < 0) {
            return -sin(-deg);
        }
        // Any angle of 360 or more is reduced here; negative angles were already turned positive
        // by the step above.
        deg %= 360;
        if (deg < 90) {
            return SINE_TABLE[deg];
        }
        if (deg < 180) {
            // Second quadrant mirrors the first: sin(120) reads index 60, which gives 866.
            return SINE_TABLE[180-deg];
        }
        // Otherwise 180 <= deg < 360
        if (deg<270) {
            return -SINE_TABLE[deg-180];
        }
        // Fourth quadrant: sin(300) reads index 60 and negates it, giving -866.
        return -SINE_TABLE[360-deg];
    }

    public static int cos(int deg) {
	// Shifts by 90 degrees; cos(60) becomes sin(150), which reads index 30 and gives 500.
	return sin(deg+90);
    }
}
