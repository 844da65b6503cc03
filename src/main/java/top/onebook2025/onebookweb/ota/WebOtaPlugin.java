/*
 * Checks a remote JSON manifest for a newer web bundle and, when the native build is new enough,
 * downloads its zip, verifies the SHA-256 against the manifest, extracts it into a per-version
 * directory and points the Capacitor bridge at it. sync hands the work to a single background
 * thread and the busy flag lets only one run at a time; runSync chains httpGetText, httpDownload,
 * WebOtaZip and WebOtaStore in that order. Each URL passes WebOtaUrl.allowed before a connection
 * is opened, and redirects are not followed. getStatus reports the same version fields without
 * network access.
 */
package top.onebook2025.onebookweb.ota;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.util.InternalUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Web 热更新：下载 OTA zip，校验 sha256 后解压并切换 serverBasePath。
 * 下载地址仅允许 WebOtaUrl 白名单。
 */
@CapacitorPlugin(name = "WebOta")
public class WebOtaPlugin extends Plugin {

    private static final String TAG = "OBWebOta";
    private static final int CONNECT_MS = 15_000;
    private static final int READ_MS = 180_000;
    /**
     * 80 MiB, i.e. 83,886,080 bytes, checked both against the declared length and against bytes
     * actually read.
     */
    private static final long MAX_ZIP_BYTES = 80L * 1024 * 1024;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * True while a sync is queued or running; cleared in the finally so a failed run does not
     * block later ones.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override
    protected void handleOnDestroy() {
        io.shutdown();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            PackageInfo pInfo = InternalUtils.getPackageInfo(
                    getContext().getPackageManager(),
                    getContext().getPackageName()
            );
            JSObject ret = new JSObject();
            ret.put("nativeVersionCode", (int) PackageInfoCompat.getLongVersionCode(pInfo));
            ret.put("nativeVersionName", pInfo.versionName == null ? "" : pInfo.versionName);
            ret.put("appliedWebVersion", WebOtaStore.appliedWebVersion(getContext()));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() == null ? "status failed" : e.getMessage());
        }
    }

    @PluginMethod
    public void sync(PluginCall call) {
        // A second sync while one is in flight resolves at once with status "busy" instead of
        // queuing another download.
        if (!busy.compareAndSet(false, true)) {
            JSObject ret = new JSObject();
            ret.put("status", "busy");
            call.resolve(ret);
            return;
        }
        io.execute(() -> {
            try {
                call.resolve(runSync());
            } catch (Exception e) {
                Log.e(TAG, "sync failed", e);
                call.reject(e.getMessage() == null ? "ota failed" : e.getMessage());
            } finally {
                busy.set(false);
            }
        });
    }

    private JSObject runSync() throws Exception {
        PackageInfo pInfo = InternalUtils.getPackageInfo(
                getContext().getPackageManager(),
                getContext().getPackageName()
        );
        int nativeCode = (int) PackageInfoCompat.getLongVersionCode(pInfo);
        String applied = WebOtaStore.appliedWebVersion(getContext());

        String manifest = httpGetText(WebOtaUrl.MANIFEST);
        JSONObject v = new JSONObject(manifest);
        String webVersion = v.optString("webVersion", "").trim();
        int minNative = v.optInt("minNativeVersion", 0);
        String zipUrl = v.optString("url", "").trim();
        // Lowercased before comparison with the computed digest; a missing field becomes "" and
        // fails the 64-character length check below.
        String wantSha = v.optString("sha256", "").trim().toLowerCase();

        JSObject ret = new JSObject();
        ret.put("webVersion", webVersion);
        ret.put("minNativeVersion", minNative);
        ret.put("nativeVersionCode", nativeCode);
        ret.put("appliedWebVersion", applied);

        // Validation comes before any version comparison, so a bad manifest throws even when the
        // app is already current; webVersionOk matters because the version becomes a directory
        // name in bundleDir.
        if (!WebOtaUrl.webVersionOk(webVersion) || !WebOtaUrl.allowed(zipUrl) || wantSha.length() != 64) {
            throw new Exception("invalid ota manifest");
        }
        // A manifest whose minNativeVersion exceeds this build, e.g. 12 against versionCode 10,
        // reports need_apk and downloads nothing.
        if (nativeCode < minNative) {
            ret.put("status", "need_apk");
            return ret;
        }
        if (webVersion.equals(applied)) {
            ret.put("status", "latest");
            return ret;
        }

        // The temporary zip lives in the cache directory and is removed in the finally whether the
        // download, checksum or extraction succeeds or throws.
        File zip = File.createTempFile("ob-ota-", ".zip", getContext().getCacheDir());
        File dest = WebOtaStore.bundleDir(getContext(), webVersion);
        try {
            httpDownload(zipUrl, zip);
            String got = WebOtaZip.sha256Hex(zip);
            if (!wantSha.equals(got)) {
                throw new Exception("ota checksum mismatch");
            }
            // Clears any leftover directory for the same version, such as one from an interrupted
            // extraction, so the new bundle is not mixed with old files.
            WebOtaStore.deleteQuiet(dest);
            WebOtaZip.unzip(zip, dest);
            // Recorded only after extraction finished; pruning then removes every other directory
            // under the root, leaving just this version.
            WebOtaStore.markApplied(getContext(), webVersion, dest);
            pruneOldBundles(webVersion);
            ret.put("status", "applied");
            ret.put("appliedWebVersion", webVersion);
            final String path = dest.getAbsolutePath();
            Activity activity = getActivity();
            if (activity != null) {
                // setServerBasePath runs on the UI thread; without an activity the running page is
                // not switched, though the stored path still takes effect on the next start.
                activity.runOnUiThread(() -> {
                    if (getBridge() != null) getBridge().setServerBasePath(path);
                });
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            zip.delete();
        }
        return ret;
    }

    private void pruneOldBundles(String keep) {
        File root = WebOtaStore.rootDir(getContext());
        File[] kids = root.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory() && !keep.equals(k.getName())) {
                WebOtaStore.deleteQuiet(k);
            }
        }
    }

    private String httpGetText(String url) throws Exception {
        if (!WebOtaUrl.allowed(url)) throw new Exception("ota url blocked");
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("ota manifest http " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            long total = 0;
            // The body is capped at 64 KiB (65,536 bytes); the check runs before each write, so a
            // larger manifest throws without buffering the overflowing chunk.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 64 * 1024) throw new Exception("ota manifest too large");
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private void httpDownload(String url, File dest) throws Exception {
        if (!WebOtaUrl.allowed(url)) throw new Exception("ota url blocked");
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("ota zip http " + code);
            }
            // A missing Content-Length returns -1 and passes this check, so the running total in
            // the copy loop is what enforces the limit for such responses.
            long len = conn.getContentLengthLong();
            if (len > MAX_ZIP_BYTES) throw new Exception("ota zip too large");
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[16384];
                int n;
                long total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_ZIP_BYTES) throw new Exception("ota zip too large");
                    out.write(buf, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // With redirects disabled, a 3xx answer reaches the callers' HTTP_OK checks and fails
        // there, so every fetch stays on a URL that allowed accepted.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        conn.setRequestProperty("User-Agent", "OneBookAndroidOta");
        conn.setRequestProperty("Accept", "*/*");
        return conn;
    }
}
