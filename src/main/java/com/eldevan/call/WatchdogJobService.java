/*
 * On each periodic run, starts CallService and reschedules the watchdog, then reports the job
 * finished at once.
 */
package com.eldevan.call;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class WatchdogJobService extends JobService {
    @Override public boolean onStartJob(JobParameters p) {
        // 拉起通话服务 + 重新排程看门狗
        CallService.start(this, "看门狗");
        Watchdog.schedule(this);
        jobFinished(p, false);
        return false; // 同步完成
    }
    /**
     * Returning true asks the system to retry the job if it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters p) { return true; }
}
