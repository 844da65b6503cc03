package top.onebook2025.onebookweb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import standin.StubHttpsServer;

/**
 * The start: launches the app in Robolectric, hands each call of the file named by -Dcalls
 * ("Plugin.method {json}", one a line) to its plugin through MainActivity's bridge, and prints every
 * event and outcome as a JSON line. -Dserve=DIR serves DIR with the stand-in HTTPS server meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Hands one call to the bridge and idles the main looper until the plugin resolves or rejects. */
    public static JSObject call(MainActivity activity, String plugin, String method, String json) throws Exception {
        AtomicReference<JSObject> outcome = new AtomicReference<>();
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSObject(json),
                (result, error) -> outcome.set(error == null
                        ? new JSObject().put("resolved", result) : new JSObject().put("rejected", error))));
        long deadline = System.currentTimeMillis() + 600_000;
        while (outcome.get() == null) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no outcome: " + method);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.get();
    }

    @Test
    public void run() throws Exception {
        String serve = System.getProperty("serve");
        HttpsServer server = serve == null ? null : StubHttpsServer.start(new File(serve));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.getBridge().addListener((plugin, event, data) ->
                    System.out.println(new JSObject().put("event", plugin + "." + event).put("data", data)));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
                int dot = parts[0].indexOf('.');
                JSObject outcome = call(activity, parts[0].substring(0, dot), parts[0].substring(dot + 1),
                        parts.length > 1 ? parts[1] : "{}");
                System.out.println(outcome.put("call", parts[0]));
            }
        } finally {
            if (server != null) server.stop(0);
        }
    }
}
