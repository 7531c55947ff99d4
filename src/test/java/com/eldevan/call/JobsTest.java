package com.eldevan.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void watchdogKeepsPersistedPeriodicJobThatStartsCallService() {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        Watchdog.schedule(app);
        JobInfo job = js.getPendingJob(9001);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());

        js.cancelAll();
        WatchdogJobService svc = Robolectric.buildService(WatchdogJobService.class).create().get();
        assertFalse(svc.onStartJob(null));
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, js.getAllPendingJobs().size());
    }

    @Test
    public void speakerHoldsTextUntilEngineReadyThenAnnouncesTwiceAndCallsBack() {
        Speaker.say(app, "你好");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("你好"), tts.getSpokenTextList());

        final boolean[] done = {false};
        Speaker.announceTwice(app, "爷爷来电", new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("你好", "爷爷来电", "爷爷来电"), tts.getSpokenTextList());
        assertTrue(done[0]);

        done[0] = false; // 第二遍被 stop()/say() 冲掉时引擎只报 onStop
        tts.getUtteranceProgressListener().onStop("fc-announce", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
    }
}
