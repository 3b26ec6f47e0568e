// Stand-in for Firebase Performance Monitoring's Trace: logs its duration when stopped.
package com.google.firebase.perf;

import android.util.Log;

public class Trace {
    private final String name;
    private long startedAt;

    Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = System.nanoTime();
    }

    public void stop() {
        Log.d("FirebasePerformance", "Trace " + name + ": " + (System.nanoTime() - startedAt) / 1000000 + " ms");
    }
}
