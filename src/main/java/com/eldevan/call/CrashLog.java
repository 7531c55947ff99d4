/*
 * Appends timestamped, tagged debug lines to up to two copies of a log file, one in the app's
 * private files directory and one in its external files directory. init resolves both paths once,
 * on the first call with a non-null Context. w calls init lazily, formats the line and hands it to
 * write for each file. A file over 256 KB is deleted before the next append, so each copy restarts
 * small.
 */
package com.eldevan.call;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志：每行带时间和标签，追加写到私有目录和外部目录各一份。
 */
public class CrashLog {

    private static File priv;   // 私有目录
    private static File ext;    // 应用外部目录

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized w.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static final long MAX_BYTES = 256 * 1024; // 日志太大就清空重写
    private static boolean inited = false;

    public static synchronized void init(Context c) {
        if (inited || c == null) return;
        inited = true;
        try { priv = new File(c.getFilesDir(), "dbg.log"); } catch (Throwable ignored) {}
        try {
            File d = c.getExternalFilesDir(null);
            if (d != null) {
                if (!d.exists()) d.mkdirs();
                ext = new File(d, "dbg.log");
            }
        } catch (Throwable ignored) {}
    }

    /** 普通过程记录。 */
    public static synchronized void w(Context c, String tag, String msg) {
        if (c != null) init(c);
        String line = FMT.format(new Date()) + " [" + tag + "] " + msg + "\n";
        write(priv, line);
        write(ext, line);
    }

    /** 关键节点一行，方便在日志里一眼定位。 */
    public static synchronized void mark(Context c, String msg) {
        w(c, "====", msg);
    }

    private static void write(File f, String line) {
        if (f == null) return;
        FileOutputStream fo = null;
        try {
            // Checked before each append: an oversized file is removed, and the append below
            // creates it anew.
            if (f.length() > MAX_BYTES) f.delete();
            fo = new FileOutputStream(f, true);
            fo.write(line.getBytes("UTF-8"));
            fo.flush();
        } catch (Throwable ignored) {
        } finally {
            try { if (fo != null) fo.close(); } catch (Throwable ignored) {}
        }
    }
}
