package top.onebook2025.onebookweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StubHttpsServer;

/** The app as MainActivity starts it, the stand-in server on a temp folder, and the events it sends. */
public abstract class AppTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected MainActivity activity;
    /** Each event as {"event": name, "data": {...}}. */
    protected final List<JSONObject> events = new CopyOnWriteArrayList<>();
    protected HttpsServer server;
    private File served;

    @Before
    public void startApp() throws Exception {
        served = tmp.newFolder("served");
        server = StubHttpsServer.start(served);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getBridge().addListener((plugin, event, data) ->
                events.add(new JSObject().put("event", event).put("data", data)));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The file the stand-in server answers https://HOST/PATH with, its folder made. */
    protected File served(String hostAndPath) {
        File f = new File(served, hostAndPath);
        f.getParentFile().mkdirs();
        return f;
    }

    /** The device's total memory, as the host reports it. */
    protected void setRamMb(long mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = mb << 20;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    protected JSONObject call(String plugin, String method, String json) throws Exception {
        return Start.call(activity, plugin, method, json);
    }
}
