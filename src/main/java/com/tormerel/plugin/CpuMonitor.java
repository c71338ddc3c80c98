package com.tormerel.plugin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

// Samples the whole-CPU counters (first line of /proc/stat) at a fixed interval on the main looper
public class CpuMonitor {

    // Time between two samples, in milliseconds
    private static final int SAMPLE_INTERVAL = 1000;
    private static final String TAG = "SENSORS";

    private final Handler handler;
    private boolean running = false;
    // Counters of the last sample; -1 until there is one
    private long lastIdle = -1;
    private long lastTotal = -1;
    // Busy share of the last interval, and the sum and count of those since the last resume
    private double current = Double.NaN;
    private double sum = 0;
    private int count = 0;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public CpuMonitor(Context context) {
        handler = new Handler(context.getMainLooper());
        resume();
    }

    public synchronized void pause() {
        running = false;
        handler.removeCallbacks(sampler);
    }

    public synchronized void resume() {
        handler.removeCallbacks(sampler);
        lastIdle = -1;
        lastTotal = -1;
        current = Double.NaN;
        sum = 0;
        count = 0;
        running = true;
        tick();
    }

    // Fractions from 0 to 1; NaN before two samples or where /proc/stat can't be read
    public synchronized double getCpuUsageCurrent() {
        return current;
    }

    public synchronized double getCpuUsageAverage() {
        return count == 0 ? Double.NaN : sum / count;
    }

    private synchronized void tick() {
        if (!running) return;
        sample();
        handler.postDelayed(sampler, SAMPLE_INTERVAL);
    }

    private void sample() {
        String line;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
            line = reader.readLine();
            reader.close();
        } catch (Exception e) {
            Log.w(TAG, "Cannot read /proc/stat");
            return;
        }
        // cpu user nice system idle iowait irq softirq steal ...
        String[] fields = line.trim().split("\\s+");
        long idle = 0;
        long total = 0;
        for (int i = 1; i < fields.length && i <= 8; i++) {
            long value = Long.parseLong(fields[i]);
            total += value;
            if (i == 4 || i == 5) idle += value;
        }
        if (lastTotal >= 0 && total > lastTotal) {
            current = 1.0 - (double) (idle - lastIdle) / (total - lastTotal);
            sum += current;
            count++;
        }
        lastIdle = idle;
        lastTotal = total;
    }
}
