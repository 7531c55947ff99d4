package com.eldevan.call;

import static com.eldevan.call.Peer.SELF;
import static com.eldevan.call.Peer.closed;
import static com.eldevan.call.Peer.online;
import static com.eldevan.call.Peer.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStreamTrack;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private MainActivity main;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        Peer.pinConfig();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        Peer.runStartedService();
        until(online(SELF));
        peer = new Peer("200002");
    }

    @Test
    public void startShowsNumberStateAndProbeAndSignalsGoOutAsThisNumber() throws Exception {
        final TextView status = main.findViewById(R.id.status);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals("本机号码：100001（已连接）");
            }
        });
        assertEquals("初始化成功 ✅（原生库可加载）", ((TextView) main.findViewById(R.id.probe)).getText().toString());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(9001));

        SignalHub.get().send("200002", "ping", new JSONObject().put("n", 1));
        JSONObject got = peer.next("ping");
        assertEquals(SELF, got.getString("from"));
        assertEquals(1, got.getJSONObject("payload").getInt("n"));
    }

    /** 在首页填名字和对方号码，按下 button，打开它要开的通话界面。 */
    private CallActivity dial(int button) {
        ((EditText) main.findViewById(R.id.name)).setText("爷爷");
        ((EditText) main.findViewById(R.id.peer)).setText("200002");
        main.findViewById(button).performClick();
        CallActivity call = Robolectric.buildActivity(CallActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) call.findViewById(R.id.state)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                states.add(s.toString());
            }
        });
        return call;
    }

    private Callable<Boolean> shows(final String state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(state);
            }
        };
    }

    @Test
    public void videoCallIsAnsweredAndClosesWhenPeerHangsUp() throws Exception {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        CallActivity call = dial(R.id.video);

        JSONObject offer = peer.next("call-offer").getJSONObject("payload");
        assertEquals("爷爷", offer.getString("name"));
        assertTrue(offer.getBoolean("video"));
        assertTrue(offer.getJSONObject("sdp").getString("description").contains("m=video"));
        peer.next("ice");

        // 别的号码的信号丢弃；坏应答给出提示
        new Peer("300003").send(SELF, "call-end", new JSONObject());
        peer.send(SELF, "call-answer", new JSONObject());
        until(shows("对方应答解析失败"));
        JSONObject sdp = new JSONObject().put("type", "answer").put("description", "v=0\r\nm=audio 9 x 0\r\nm=video 9 x 0\r\n");
        peer.send(SELF, "call-answer", new JSONObject().put("sdp", sdp));
        until(shows("通话中"));
        assertFalse(states.contains("对方已挂断"));

        peer.send(SELF, "call-end", new JSONObject());
        until(closed(call));
        assertTrue(states.contains("对方已挂断"));
    }

    @Test
    public void unansweredCallEndsAfter45Seconds() throws Exception {
        dial(R.id.voice);
        assertFalse(peer.next("call-offer").getJSONObject("payload").getBoolean("video"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        peer.next("call-end");
        assertTrue(states.contains("对方无人接听"));
    }

    @Test
    public void emptyPeerNumberGivesHintAndNoCall() {
        ((EditText) main.findViewById(R.id.peer)).setText(" ");
        main.findViewById(R.id.video).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("请先输入对方号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoWithoutCameraGoesAsVoiceAndControlsMuteAndHangUp() throws Exception {
        CallActivity call = dial(R.id.video);
        String offered = peer.next("call-offer").getJSONObject("payload").getJSONObject("sdp").getString("description");
        assertTrue(offered.contains("m=audio") && !offered.contains("m=video"));

        Field mic = CallSession.class.getDeclaredField("localAudioTrack");
        mic.setAccessible(true);
        MediaStreamTrack track = (MediaStreamTrack) mic.get(CallSession.get());
        Button mute = call.findViewById(R.id.mute);
        mute.performClick();
        assertFalse(track.enabled());
        assertEquals("取消静音", mute.getText().toString());
        mute.performClick();
        assertTrue(track.enabled());

        call.findViewById(R.id.hangup).performClick();
        peer.next("call-end");
        until(closed(call));
    }
}
