/*
 * Keeps one text log per app session in the files directory, truncated on construction and headed
 * with a random session id and the Android release. write appends one tab-separated, timestamped
 * line, and snapshot copies the whole log into a cache subdirectory and returns a sharing URI from
 * LogProvider. Shared copies from earlier sessions are deleted on each construction.
 */
package cn.lanlevik;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.UUID;

/** Per-session text log whose copies can be shared. */
final class SessionLog {
    private final String session = UUID.randomUUID().toString();
    private final File active;
    private final File shares;

    SessionLog(Context context) throws IOException {
        active = new File(context.getFilesDir(), "current-session.txt");
        shares = new File(context.getCacheDir(), "shared-logs");
        if (!shares.isDirectory() && !shares.mkdirs()) throw new IOException("无法创建日志目录");
        try (OutputStream output = new FileOutputStream(active, false)) {
            output.write(("Lanlevik " + session + " Android "
                    + Build.VERSION.RELEASE + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Only names that LogProvider.valid accepts are removed.
        File[] old = shares.listFiles((dir, name) -> LogProvider.valid(name));
        if (old != null)
            for (File file : old) file.delete();
        write("启动", Build.SUPPORTED_ABIS[0]);
    }

    /**
     * Synchronized with snapshot so a copy never sees a half-written line; line breaks become
     * spaces to keep one entry per line, and failures go to Logcat instead of being thrown.
     */
    synchronized void write(String category, String message) {
        try (FileOutputStream output =
                     new FileOutputStream(active, true)) {
            output.write((Instant.now() + "\t" + category + "\t"
                    + message.replace('\r', ' ')
                    .replace('\n', ' ')
                    + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.e("Lanlevik", "写入游戏日志失败", error);
        }
    }

    synchronized Uri snapshot(Context context) throws IOException {
        // A fresh random name keeps copies from colliding, and a failed copy is deleted before the
        // error is rethrown.
        String name = "Lanlevik-" + UUID.randomUUID() + ".txt";
        File copy = new File(shares, name);
        try {
            Files.copy(active.toPath(), copy.toPath());
        } catch (IOException error) {
            copy.delete();
            throw error;
        }
        return LogProvider.shareUri(context, name);
    }
}
