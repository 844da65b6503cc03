// Stand-in for Capacitor's BridgeActivity: a plain Activity that makes the bridge and its plugins on create.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    /** Call before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Unlike Capacitor's, no WebView is made; only plugins load.
            bridge = new Bridge(this, pluginClasses);
        } catch (Exception e) {
            throw new IllegalStateException("plugin load failed", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.onDestroy();
    }

    public Bridge getBridge() {
        return bridge;
    }
}
