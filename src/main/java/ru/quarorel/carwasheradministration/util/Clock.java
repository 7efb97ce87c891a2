/*
 * Gives listeners once-per-second callbacks on the main thread by re-posting one Runnable to a
 * main-looper Handler every 1000 ms, starting one second after construction. Each tick reads the
 * current time and compares its minute with the last one seen. It tells every listener of the
 * second, and of the new minute when the two differ. No method of the class stops the ticking.
 */
package ru.quarorel.carwasheradministration.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks every second on the UI thread. Listeners get OnSecondTick on each tick and OnMinuteTick
 * when the minute changes, both with the current time.
 */
public class Clock {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnClockTickListner> mListeners = new ArrayList<OnClockTickListner>();
    private int mLastMinute;

    public Clock(Context context) {
        Time now = new Time();
        now.setToNow();
        mLastMinute = now.minute;
        mHandler.postDelayed(mTick, 1000);
    }

    public void AddClockTickListner(OnClockTickListner listener) {
        mListeners.add(listener);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            Time now = new Time();
            now.setToNow();
            // Only minute values are compared, so the change from 10:59 to 11:00 (59 to 0) also
            // counts as a new minute.
            boolean newMinute = now.minute != mLastMinute;
            mLastMinute = now.minute;
            for (OnClockTickListner l : mListeners) {
                l.OnSecondTick(now);
                if (newMinute) l.OnMinuteTick(now);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    public interface OnClockTickListner {
        void OnSecondTick(Time currentTime);

        void OnMinuteTick(Time currentTime);
    }
}
