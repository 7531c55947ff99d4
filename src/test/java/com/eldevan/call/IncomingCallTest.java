package com.eldevan.call;

import static com.eldevan.call.Peer.SELF;
import static com.eldevan.call.Peer.online;
import static com.eldevan.call.Peer.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject offer(String name) throws Exception {
        JSONObject sdp = new JSONObject().put("type", "offer").put("description", "v=0\r\nm=audio 9 x 0\r\n");
        return new JSONObject().put("sdp", sdp).put("video", false).put("name", name);
    }

    @Test
    public void announcesTwiceThenAnswersIgnoresOffersDuringCallAndStopsWhenCallerHangsUpFirst() throws Exception {
        Peer.pinConfig();
        CallService.start(app, "开机");
        Peer.runStartedService();
        until(online(SELF));
        Peer caller = new Peer("200002");

        caller.send(SELF, "call-offer", offer("爷爷"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowTextToSpeech.getLastTextToSpeechInstance() != null;
            }
        });
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("爷爷来电", "爷爷来电"), tts.getSpokenTextList());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("200002", answer.getStringExtra(CallActivity.EXTRA_PEER));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, answer).setup().get();
        assertTrue(caller.next("call-answer").getJSONObject("payload").getJSONObject("sdp")
                .getString("description").contains("m=audio"));

        // 通话中又来电：不播报、不接
        new Peer("300003").send(SELF, "call-offer", offer("姥姥"));
        for (int i = 0; i < 30; i++) Peer.pump();
        assertEquals(2, tts.getSpokenTextList().size());

        caller.send(SELF, "call-end", new JSONObject());
        until(Peer.closed(call));

        // 播报还没完对方就挂了：停播，不接
        caller.send(SELF, "call-offer", offer("爷爷"));
        caller.send(SELF, "call-end", new JSONObject());
        Thread.sleep(500); // 两条都进了主线程队列，再一起处理
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tts.getSpokenTextList().size());
        assertTrue(tts.isStopped());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
