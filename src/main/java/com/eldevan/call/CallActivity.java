package com.eldevan.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/** 通话界面：带 offer 来的是接听，否则是拨出；离开界面即挂断。 */
public class CallActivity extends Activity implements CallSession.Ui {
    public static final String EXTRA_PEER = "peer";
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_OFFER = "offer";

    private CallSession session;
    private TextView state;
    private boolean muted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        state = findViewById(R.id.state);
        SurfaceViewRenderer local = findViewById(R.id.local);
        SurfaceViewRenderer remote = findViewById(R.id.remote);
        Intent in = getIntent();
        String peer = in.getStringExtra(EXTRA_PEER);
        boolean video = in.getBooleanExtra(EXTRA_VIDEO, false);
        String offer = in.getStringExtra(EXTRA_OFFER);
        AppConfig cfg = AppConfig.load(this);
        try {
            if (offer == null) {
                session = CallSession.startCall(this, cfg, local, remote, peer, video, null, this);
            } else {
                session = CallSession.acceptCall(this, cfg, local, remote, peer, video, new JSONObject(offer), null, this);
            }
        } catch (Throwable e) {
            CrashLog.w(this, "call", "通话启动失败: " + e);
            finish();
            return;
        }

        findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                session.setMicEnabled(!muted);
                ((Button) v).setText(muted ? R.string.unmute : R.string.mute);
            }
        });
        findViewById(R.id.switch_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.switchCamera();
            }
        });
        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.hangup();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (session != null) session.hangup();
        super.onDestroy();
    }

    @Override
    public void onState(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state.setText(s);
            }
        });
    }

    @Override
    public void onEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
