package com.eldevan.call;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesTimedTaggedLineToBothFilesAndStartsOverPast256k() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File priv = new File(app.getFilesDir(), "dbg.log");
        File ext = new File(app.getExternalFilesDir(null), "dbg.log");
        CrashLog.w(app, "call", "你好");
        for (File f : new File[] {priv, ext}) {
            assertTrue(read(f), read(f).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[call\\] 你好\n"));
        }

        try (FileOutputStream big = new FileOutputStream(priv, true)) {
            big.write(new byte[257 * 1024]);
        }
        CrashLog.mark(app, "重来");
        assertTrue(read(priv).endsWith("[====] 重来\n"));
        assertEquals(1, read(priv).split("\n").length);
        assertEquals(2, read(ext).split("\n").length);
    }
}
