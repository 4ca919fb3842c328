package app.guide;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

/**
 * Step timer for debug builds. start() names the run and its limits, recordStep() marks the end of
 * a step, and finish() reports the steps when the whole run or one step took longer than its limit,
 * as a log line and, when asked for, a toast.
 */
public class Profiler {
    private String name;
    private long totalLimitMs;
    private long stepLimitMs;
    private boolean toast;
    private Context context;
    private long startTime;
    private long lastTime;
    private boolean slowStep;
    private final StringBuilder steps = new StringBuilder();

    public void start(String name, long totalLimitMs, long stepLimitMs, boolean toast, Context context) {
        this.name = name;
        this.totalLimitMs = totalLimitMs;
        this.stepLimitMs = stepLimitMs;
        this.toast = toast;
        this.context = context;
        startTime = lastTime = SystemClock.uptimeMillis();
        slowStep = false;
        steps.setLength(0);
    }

    public void recordStep(String step) {
        long now = SystemClock.uptimeMillis();
        if (now - lastTime > stepLimitMs) slowStep = true;
        steps.append(' ').append(step).append('=').append(now - lastTime);
        lastTime = now;
    }

    public void finish() {
        long total = SystemClock.uptimeMillis() - startTime;
        if (total <= totalLimitMs && !slowStep) return;
        String report = name + " " + total + "ms:" + steps;
        Log.w("Profiler", report);
        if (toast) Toast.makeText(context, report, Toast.LENGTH_SHORT).show();
    }
}
