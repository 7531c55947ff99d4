/*
 * Registers a persisted periodic JobScheduler job that runs WatchdogJobService with no network
 * requirement. Scheduling again under the same JOB_ID replaces the earlier job rather than adding
 * one. Any failure, including a missing service, is silently ignored.
 */
package com.eldevan.call;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/** 15 分钟周期看门狗：兜底拉起被杀进程 */
public class Watchdog {
    private static final int JOB_ID = 9001;
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long INTERVAL_MS = 15 * 60 * 1000;

    public static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(c, WatchdogJobService.class));
            b.setPersisted(true);              // 重启后保留
            b.setPeriodic(INTERVAL_MS);        // 每 15 分钟
            b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            js.schedule(b.build());
        } catch (Exception ignore) {}
    }
}
