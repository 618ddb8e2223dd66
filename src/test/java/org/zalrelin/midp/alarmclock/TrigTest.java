/*
 * Compares Trig.sin and Trig.cos with Math in every quadrant, and beyond one turn at 390 and -30.
 */
package org.zalrelin.midp.alarmclock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTest {
    @Test
    public void sinAndCosInEachQuadrant() {
        int[] degrees = { 0, 30, 90, 150, 180, 210, 270, 330, 360, 390, -30 };
        for (int deg : degrees) {
            // Trig returns thousandths, so sin 30 is expected as 500.
            long sin = Math.round(Math.sin(Math.toRadians(deg)) * 1000);
            long cos = Math.round(Math.cos(Math.toRadians(deg)) * 1000);
            assertEquals("sin " + deg, sin, Trig.sin(deg));
            assertEquals("cos " + deg, cos, Trig.cos(deg));
        }
    }
}
