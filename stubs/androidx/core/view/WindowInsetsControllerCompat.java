// Stand-in for androidx.core (only in Google's repository): light or dark bar icons through the platform API.
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private final Window window;
    private final View view;

    public WindowInsetsControllerCompat(Window window, View view) {
        this.window = window;
        this.view = view;
    }

    public void setAppearanceLightStatusBars(boolean light) {
        setLight(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        setLight(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    @SuppressWarnings("deprecation")
    private void setLight(int appearance, int uiFlag, boolean light) {
        if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
            window.getInsetsController().setSystemBarsAppearance(light ? appearance : 0, appearance);
        } else {
            // Below API 30 this stub only flips the view flag; androidx also adjusts window flags
            // when turning bars light.
            int flags = view.getSystemUiVisibility();
            view.setSystemUiVisibility(light ? flags | uiFlag : flags & ~uiFlag);
        }
    }
}
