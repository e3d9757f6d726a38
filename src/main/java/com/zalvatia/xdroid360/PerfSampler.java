package com.zalvatia.xdroid360;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Measures what the performance overlay shows: frames per second from the game's presented
 * frames, the process's CPU time and memory, the phone's free memory and the GPU's busy time,
 * each where the system lets it be read.
 */
final class PerfSampler {

    /** Clock ticks per second of /proc/self/stat (USER_HZ, 100 on Linux and Android). */
    private static final double TICKS_PER_SECOND = 100;

    /** One sample; a figure that couldn't be read is negative and shows as a dash. */
    static final class Stats {
        double fps = -1;
        double cpuPercent = -1;
        long rssMb = -1;
        long freeMb = -1;
        double gpuPercent = -1;

        String text() {
            return "FPS " + figure(fps, "%.0f") + "  CPU " + figure(cpuPercent, "%.0f%%")
                    + "  RAM " + figure(rssMb, "%.0f MB") + " / " + figure(freeMb, "%.0f MB free")
                    + "  GPU " + figure(gpuPercent, "%.0f%%");
        }

        private static String figure(double value, String format) {
            return value < 0 ? "–" : String.format(Locale.ROOT, format, value);
        }
    }

    private final ActivityManager activityManager;
    private long lastFrames = -1;
    private long lastTimeMs;
    private long lastCpuTicks = -1;

    PerfSampler(Context context) {
        activityManager = context.getSystemService(ActivityManager.class);
    }

    /** Figures since the previous sample; the first one only has the memory and the GPU. */
    Stats sample(long presentedFrames) {
        Stats stats = new Stats();
        long now = SystemClock.elapsedRealtime();
        long cpuTicks = cpuTicks();
        if (lastFrames >= 0 && now > lastTimeMs) {
            double seconds = (now - lastTimeMs) / 1000.0;
            stats.fps = (presentedFrames - lastFrames) / seconds;
            if (cpuTicks >= 0 && lastCpuTicks >= 0) {
                stats.cpuPercent = 100 * (cpuTicks - lastCpuTicks) / TICKS_PER_SECOND / seconds;
            }
        }
        lastFrames = presentedFrames;
        lastTimeMs = now;
        lastCpuTicks = cpuTicks;

        long rssKb = RecipeRunner.statusKb(new File("/proc/self/status"), "VmRSS:");
        stats.rssMb = rssKb < 0 ? -1 : rssKb / 1024;
        if (activityManager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            stats.freeMb = memory.availMem > 0 ? memory.availMem >> 20 : -1;
        }
        stats.gpuPercent = gpuBusy();
        return stats;
    }

    /** utime + stime of this process, or -1. */
    private static long cpuTicks() {
        String stat = firstLine("/proc/self/stat");
        if (stat == null) return -1;
        // The command name may hold spaces, so the fields are counted after its closing ')'.
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        try {
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Adreno's "busy total" counters, as a percentage, or -1. */
    private static double gpuBusy() {
        String line = firstLine("/sys/class/kgsl/kgsl-3d0/gpubusy");
        if (line == null) return -1;
        String[] parts = line.trim().split("\\s+");
        try {
            long busy = Long.parseLong(parts[0]), total = Long.parseLong(parts[1]);
            return total > 0 ? 100.0 * busy / total : -1;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    private static String firstLine(String path) {
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            return in.readLine();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
