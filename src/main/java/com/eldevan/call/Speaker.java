/*
 * Speaks text aloud through one process-wide TextToSpeech engine, created lazily on first use and
 * shared by all static methods. say speaks once at normal rate, or keeps the text as pending until
 * the init callback can speak it. announceTwice speaks the text twice at 0.75 rate and posts
 * onDone to the main thread when the second utterance ends, fails or is stopped. If the engine is
 * not ready, announceTwice polls every 600 ms. stop clears the pending text and halts the engine.
 */
package com.eldevan.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/** 中文播报：把“谁来了”说出来。 */
public class Speaker {
    private static TextToSpeech tts;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean ready = false;
    private static boolean inited = false;
    /**
     * Holds only one entry, so a newer say call before init replaces any earlier unspoken text.
     */
    private static String pending; // 引擎未就绪时暂存，就绪后自动播

    /** 只播一遍 */
    public static void say(Context ctx, String text) {
        if (ctx == null || text == null || text.length() == 0) return;
        try {
            synchronized (Speaker.class) {
                ensure(ctx);
                // Lock is shared with onInit, so text stored here cannot slip between the ready
                // check and the callback reading pending.
                if (ready) speak(text, 1.0f, null); else pending = text;
            }
        } catch (Throwable ignore) {}
    }

    /** 以 0.75 倍语速连播两遍 → 结束回调 onDone。引擎未就绪时最多重试 4 次。 */
    public static void announceTwice(Context ctx, final String text, final Runnable onDone) {
        // Empty input still completes through onDone, so callers waiting on it never hang.
        if (ctx == null || text == null || text.length() == 0) { if (onDone != null) MAIN.post(onDone); return; }
        ensure(ctx);
        if (ready) speak(text, 0.75f, onDone);
        else waitAndAnnounce(text, 0, onDone);
    }

    private static void waitAndAnnounce(final String text, final int tries, final Runnable onDone) {
        if (ready) { speak(text, 0.75f, onDone); return; }
        // After the first call at tries 0, four 600 ms delays follow (about 2.4 s) before giving
        // up and running onDone without speaking.
        if (tries >= 4) { if (onDone != null) MAIN.post(onDone); return; }
        MAIN.postDelayed(new Runnable() { public void run() { waitAndAnnounce(text, tries + 1, onDone); } }, 600);
    }

    /** 停止当前播报，并清掉待播。 */
    public static void stop() {
        pending = null;
        try { if (tts != null) tts.stop(); } catch (Throwable ignore) {}
    }

    private static void ensure(Context ctx) {
        // Set before construction, so a constructor failure leaves tts null and is not attempted
        // again.
        if (inited) return;
        inited = true;
        try {
            tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    synchronized (Speaker.class) {
                        // Any non-SUCCESS status keeps ready false, so later say calls only store
                        // pending text.
                        ready = (status == TextToSpeech.SUCCESS);
                        if (ready) {
                            try { tts.setLanguage(Locale.CHINA); } catch (Throwable ig) {}
                            // Pending text is spoken at normal rate and cleared, so it plays once.
                            if (pending != null) { speak(pending, 1.0f, null); pending = null; }
                        }
                    }
                }
            });
        } catch (Throwable ignore) {}
    }

    private static void speak(String text, float rate, final Runnable onDone) {
        try {
            tts.setSpeechRate(rate);
            // The listener is replaced on each announce, so only the latest onDone is tracked.
            if (onDone != null) {
                // 第一遍用 QUEUE_FLUSH 打断当前播报；第二遍用 QUEUE_ADD 排在后面，并在它的完成回调里收尾
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) {}
                    public void onDone(String id) {
                        // Only the second utterance's id ends the announce; completion of fc-a1 is
                        // ignored.
                        if ("fc-announce".equals(id)) {
                            try { tts.setSpeechRate(1.0f); } catch (Throwable ig) {}
                            MAIN.post(onDone);
                        }
                    }
                    public void onError(String id) { if ("fc-announce".equals(id)) MAIN.post(onDone); }
                    // Routing stop to onError means a flush by stop or a later speak still runs
                    // onDone.
                    public void onStop(String id, boolean interrupted) { onError(id); }
                });
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fc-a1");
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, "fc-announce");
            } else {
                // A timestamp id never equals fc-announce, so single plays never trigger an
                // announce callback.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fc" + System.currentTimeMillis());
            }
        } catch (Throwable ignore) { if (onDone != null) MAIN.post(onDone); }
    }
}
