package com.dorviria;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets time pass in a test: the fake clock moves on in small steps, and at each step the main
 * looper and every background looper (the pipeline's render thread among them) run what is due.
 * A room the Weila push filter is entering on its own thread is entered before time passes.
 */
public final class Loopers {
    private Loopers() {
    }

    public static void run(long millis) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("EnterRoomThread")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        long step = 20;
        for (long done = 0; done < millis; done += step) {
            ShadowLooper.idleMainLooper(Math.min(step, millis - done), TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
