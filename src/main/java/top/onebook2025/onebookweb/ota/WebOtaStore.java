/*
 * Maps web bundle versions to directories under the app's private files area and keeps the applied
 * version in SharedPreferences; markApplied writes both the version and the bundle path, and
 * deleteQuiet removes trees recursively.
 */
package top.onebook2025.onebookweb.ota;

import android.content.Context;

import java.io.File;

/** Web bundle directories + applied version (SharedPreferences). */
final class WebOtaStore {
    private static final String PREFS = "ob_web_ota";
    private static final String KEY_WEB = "appliedWebVersion";

    private WebOtaStore() {}

    static File rootDir(Context ctx) {
        return new File(ctx.getFilesDir(), "ob-web-ota");
    }

    static File bundleDir(Context ctx, String webVersion) {
        return new File(rootDir(ctx), webVersion);
    }

    static String appliedWebVersion(Context ctx) {
        // Returns "" until a bundle has been applied, which never equals a validated webVersion
        // since those must be non-empty.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_WEB, "");
    }

    static void markApplied(Context ctx, String webVersion, File dir) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_WEB, webVersion)
                .apply();
        // 与 Capacitor 冷启动一致，供下次进程启动读 serverBasePath
        ctx.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit()
                .putString("serverBasePath", dir.getAbsolutePath())
                .apply();
    }

    static void deleteQuiet(File file) {
        if (file == null || !file.exists()) return;
        // Children are deleted first because File.delete fails on a non-empty directory; for a
        // plain file listFiles returns null and only the file itself is removed.
        File[] kids = file.listFiles();
        if (kids != null) for (File k : kids) deleteQuiet(k);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
