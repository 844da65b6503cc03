/*
 * Exposes one bridge method that recolours the status and navigation bars and switches their icons
 * between light and dark; arguments are read on the calling thread, and the window work runs on
 * the UI thread, where the call is resolved or rejected.
 */
package top.onebook2025.onebookweb.chrome;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** SystemChrome：设置状态栏 / 导航栏颜色与图标明暗。 */
@CapacitorPlugin(name = "SystemChrome")
public class SystemChromePlugin extends Plugin {

    @PluginMethod
    public void setChrome(PluginCall call) {
        String status = call.getString("statusBarColor", "#141820");
        String nav = call.getString("navigationBarColor", "#0C0E12");
        // getBoolean can yield null; comparing against Boolean.TRUE turns that into false instead
        // of an unboxing error.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no activity");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // parseColor throws on a malformed string, which rejects the call with its
                // message; both colours are parsed before either is set, so neither bar changes in
                // that case.
                int statusColor = Color.parseColor(normalizeHex(status));
                int navColor = Color.parseColor(normalizeHex(nav));
                activity.getWindow().setStatusBarColor(statusColor);
                activity.getWindow().setNavigationBarColor(navColor);
                View decor = activity.getWindow().getDecorView();
                WindowInsetsControllerCompat insets =
                        WindowCompat.getInsetsController(activity.getWindow(), decor);
                if (insets != null) {
                    insets.setAppearanceLightStatusBars(light);
                    insets.setAppearanceLightNavigationBars(light);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "setChrome failed" : e.getMessage());
            }
        });
    }

    /**
     * Null or empty input falls back to the default navigation colour, even for the status bar,
     * and a missing '#' is prefixed: "141820" becomes "#141820".
     */
    private static String normalizeHex(String raw) {
        if (raw == null || raw.isEmpty()) return "#0C0E12";
        return raw.startsWith("#") ? raw : "#" + raw;
    }
}
