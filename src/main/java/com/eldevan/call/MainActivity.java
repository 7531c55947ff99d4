package com.eldevan.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 首页：本机号码与信令状态、名字、对方号码、视频 / 语音呼叫、WebRTC 体检。 */
public class MainActivity extends Activity implements SignalHub.Listener {
    private AppConfig cfg;
    private TextView status;
    private EditText name;
    private EditText peer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cfg = AppConfig.load(this);
        status = findViewById(R.id.status);
        name = findViewById(R.id.name);
        peer = findViewById(R.id.peer);
        name.setText(cfg.selfName);
        ((TextView) findViewById(R.id.probe)).setText(WebrtcProbe.test(this));

        View.OnClickListener dial = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String to = peer.getText().toString().trim();
                if (to.length() == 0) {
                    Toast.makeText(MainActivity.this, R.string.need_peer, Toast.LENGTH_SHORT).show();
                    return;
                }
                cfg.selfName = name.getText().toString().trim();
                cfg.save(MainActivity.this);
                startActivity(new Intent(MainActivity.this, CallActivity.class)
                        .putExtra(CallActivity.EXTRA_PEER, to)
                        .putExtra(CallActivity.EXTRA_VIDEO, v.getId() == R.id.video));
            }
        };
        findViewById(R.id.video).setOnClickListener(dial);
        findViewById(R.id.voice).setOnClickListener(dial);

        try {
            requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        } catch (Throwable ignored) {
        }
        SignalHub.get().addListener(this);
        CallService.start(this, "启动");
        Watchdog.schedule(this);
    }

    @Override
    protected void onDestroy() {
        SignalHub.get().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSignal(JSONObject msg) {
    }

    @Override
    public void onState(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(getString(R.string.self, cfg.selfUid, s));
            }
        });
    }
}
