package com.eldevan.call;

import static com.eldevan.call.Peer.until;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.Relay;

/**
 * 启动：在设置指向的本机端口起中继（信令服务器的替身），打开首页，像系统那样运行它启动的服务，
 * 连上后打印首页上的文字。运行：mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Relay relay = Relay.open(new URI(app.getString(R.string.server_url)).getPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Peer.runStartedService();
        final TextView status = main.findViewById(R.id.status);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().contains("已连接");
            }
        });
        print(main.getWindow().getDecorView().findViewById(android.R.id.content));
        relay.stop();
    }

    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
