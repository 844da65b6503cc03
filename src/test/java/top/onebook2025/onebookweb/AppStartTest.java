package top.onebook2025.onebookweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsetsController;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void setChromeColoursBarsAndRejectsBadColour() throws Exception {
        JSObject ok = Start.call(activity, "SystemChrome", "setChrome",
                "{\"statusBarColor\":\"#ffffff\",\"navigationBarColor\":\"eeeeee\",\"light\":true}");
        assertTrue(ok.has("resolved"));
        Window window = activity.getWindow();
        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(Color.parseColor("#eeeeee"), window.getNavigationBarColor());
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals(light, window.getInsetsController().getSystemBarsAppearance() & light);

        JSObject bad = Start.call(activity, "SystemChrome", "setChrome",
                "{\"statusBarColor\":\"#000000\",\"navigationBarColor\":\"zz\"}");
        assertTrue(bad.has("rejected"));
        assertEquals(Color.WHITE, window.getStatusBarColor());
    }

    @Test
    public void getStatusReportsNativeAndWebVersions() throws Exception {
        JSONObject status = Start.call(activity, "WebOta", "getStatus", "{}").getJSONObject("resolved");
        assertEquals(12, status.getInt("nativeVersionCode"));
        assertEquals("1.2", status.getString("nativeVersionName"));
        assertEquals("", status.getString("appliedWebVersion"));
    }
}
