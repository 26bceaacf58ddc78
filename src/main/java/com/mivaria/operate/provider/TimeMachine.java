/*
 * Runs a repeating tick on the main looper and, on each tick, hands the observer the ticked
 * seconds, the real elapsed seconds and the time of day. A static field marks the first machine
 * that was started and not yet stopped, so several machines can run while only one reports itself
 * as the play-time counter.
 */
package com.mivaria.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;

/**
 * A clock that ticks every few seconds on the main thread while started, and tells its observer
 * how long it has run. Of the machines running, the first started is the one whose ticks count
 * as play time.
 */
public class TimeMachine {

    /**
     * Shared by all instances; start sets it only when it is empty, and only stopping that same
     * machine clears it.
     */
    private static TimeMachine first;

    private final int seconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimeObserver observer;
    private long activeSec;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Grows by the interval on each tick that actually ran; the handler's delay clock
            // pauses in deep sleep, so after the device sleeps activeSec falls behind totalSec.
            activeSec += seconds;
            // Rescheduled before the observer runs, so an observer that calls stop still cancels
            // this next tick.
            handler.postDelayed(this, seconds * 1000L);
            if (null != observer) {
                Calendar now = Calendar.getInstance();
                // Seconds since local midnight, e.g. 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
                long daySec = now.get(Calendar.HOUR_OF_DAY) * 3600L + now.get(Calendar.MINUTE) * 60L + now.get(Calendar.SECOND);
                observer.onTick(first == TimeMachine.this, activeSec, (SystemClock.elapsedRealtime() - startedAt) / 1000, daySec);
            }
        }
    };

    public TimeMachine(int seconds) {
        this.seconds = seconds;
    }

    public void setObserver(TimeObserver observer) {
        this.observer = observer;
    }

    public void start() {
        // Cancelling first means a second start restarts the counts instead of running two tick
        // chains; it also frees the first slot, which the next lines take back when it is empty.
        stop();
        if (null == first) {
            first = this;
        }
        activeSec = 0;
        startedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, seconds * 1000L);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (first == this) {
            first = null;
        }
    }

    /**
     * Hears each tick: whether this machine counts the play time, the seconds it has ticked, the
     * seconds of real time since its start (deep sleep too), and the time of day in seconds.
     */
    public interface TimeObserver {
        void onTick(boolean first, long activeSec, long totalSec, long daySec);
    }
}
