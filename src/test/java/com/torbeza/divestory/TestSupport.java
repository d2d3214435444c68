package com.torbeza.divestory;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper on Robolectric's clock while the app's own threads work in real time.
 */
class TestSupport {

    /**
     * Each pass idles the main looper for 50 ms of Robolectric time and sleeps 2 ms of real time
     * for the app's threads. max_ms therefore counts looper time: 20000 is 400 passes. done is
     * checked once more after the last pass.
     */
    static boolean pump(BooleanSupplier done, long max_ms) throws InterruptedException {
        for (long ms = 0; ms < max_ms && !done.getAsBoolean(); ms += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        return done.getAsBoolean();
    }

    static void delete(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion there.
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }
}
