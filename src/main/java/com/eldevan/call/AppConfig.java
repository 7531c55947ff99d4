package com.eldevan.call;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/** 本机设置：号码（首次随机生成并保存）、名字、信令服务器地址。 */
public class AppConfig {
    public String selfUid;
    public String selfName;
    public String serverUrl;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static AppConfig load(Context c) {
        SharedPreferences p = prefs(c);
        AppConfig cfg = new AppConfig();
        cfg.selfUid = p.getString("selfUid", null);
        cfg.selfName = p.getString("selfName", "");
        cfg.serverUrl = p.getString("serverUrl", c.getString(R.string.server_url));
        if (cfg.selfUid == null) {
            cfg.selfUid = String.valueOf(100000 + new Random().nextInt(900000));
            cfg.save(c);
        }
        return cfg;
    }

    public void save(Context c) {
        prefs(c).edit()
                .putString("selfUid", selfUid)
                .putString("selfName", selfName)
                .putString("serverUrl", serverUrl)
                .apply();
    }
}
