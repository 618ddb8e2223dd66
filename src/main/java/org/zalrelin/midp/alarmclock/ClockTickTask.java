/*
 * A timer task that starts ringing on its first run and plays the alarm sound on every run.
 */
package org.zalrelin.midp.alarmclock;

import java.util.TimerTask;

class ClockTickTask extends TimerTask {

    private AlarmClock clock;
    private boolean firstRun = true;

    ClockTickTask(AlarmClock clock) {
        this.clock = clock;
    }

    public void run() {
        if (firstRun) {
            firstRun = false;
            clock.startRinging();
        }
        clock.playAlarmSound();
    }
}
