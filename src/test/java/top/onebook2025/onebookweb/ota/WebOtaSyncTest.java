package top.onebook2025.onebookweb.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import top.onebook2025.onebookweb.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class WebOtaSyncTest extends AppTestBase {
    private static final String BUNDLES = "https://cdn.appsite.example/android-ota/bundles/";

    private void serve(String path, byte[] data) throws Exception {
        Files.write(served("cdn.appsite.example/android-ota/" + path).toPath(), data);
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    /** Serves a manifest and runs sync: the outcome. */
    private JSONObject sync(String webVersion, int minNative, String url, String sha) throws Exception {
        serve("version.json", new JSObject().put("webVersion", webVersion).put("minNativeVersion", minNative)
                .put("url", url).put("sha256", sha).toString().getBytes(StandardCharsets.UTF_8));
        return call("WebOta", "sync", "{}");
    }

    private JSONObject applyW2() throws Exception {
        byte[] bundle = zip("index.html", "assets/app.js");
        serve("bundles/w2.zip", bundle);
        return sync("w2", 12, BUNDLES + "w2.zip", sha256(bundle));
    }

    @Test
    public void syncAppliesNewBundleThenIsLatest() throws Exception {
        File old = WebOtaStore.bundleDir(activity, "w1");
        old.mkdirs();
        assertEquals("applied", applyW2().getJSONObject("resolved").getString("status"));

        File dir = WebOtaStore.bundleDir(activity, "w2");
        assertEquals("assets/app.js", new String(Files.readAllBytes(new File(dir, "assets/app.js").toPath())));
        assertTrue(new File(dir, "index.html").isFile());
        assertFalse(old.exists());
        assertEquals(dir.getAbsolutePath(), activity.getBridge().getServerBasePath());
        assertEquals("w2", call("WebOta", "getStatus", "{}")
                .getJSONObject("resolved").getString("appliedWebVersion"));

        served("cdn.appsite.example/android-ota/bundles/w2.zip").delete();
        assertEquals("latest", call("WebOta", "sync", "{}")
                .getJSONObject("resolved").getString("status"));
    }

    @Test
    public void syncStopsOnNewerNativeBadManifestHttpErrorOrChecksum() throws Exception {
        applyW2();
        byte[] bundle = zip("index.html");
        serve("bundles/w3.zip", bundle);
        String sha = sha256(bundle);

        assertEquals("need_apk", sync("w3", 13, BUNDLES + "w3.zip", sha).getJSONObject("resolved").getString("status"));
        assertEquals("invalid ota manifest", sync("../x", 12, BUNDLES + "w3.zip", sha).getString("rejected"));
        assertEquals("invalid ota manifest",
                sync("w3", 12, "https://other.example/android-ota/bundles/w3.zip", sha).getString("rejected"));
        assertEquals("ota zip http 404", sync("w3", 12, BUNDLES + "w9.zip", sha).getString("rejected"));
        assertEquals("ota checksum mismatch", sync("w3", 12, BUNDLES + "w3.zip", sha256(new byte[1])).getString("rejected"));

        assertFalse(WebOtaStore.bundleDir(activity, "w3").exists());
        assertTrue(new File(WebOtaStore.bundleDir(activity, "w2"), "index.html").isFile());
        assertEquals("w2", WebOtaStore.appliedWebVersion(activity));
    }

    @Test
    public void syncRefusesZipEntryOutsideBundle() throws Exception {
        byte[] bundle = zip("index.html", "../evil");
        serve("bundles/w4.zip", bundle);
        assertTrue(sync("w4", 12, BUNDLES + "w4.zip", sha256(bundle)).has("rejected"));
        assertFalse(new File(WebOtaStore.rootDir(activity), "evil").exists());
        assertEquals("", WebOtaStore.appliedWebVersion(activity));
    }
}
