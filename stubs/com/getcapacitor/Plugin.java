// Stand-in for Capacitor: the base of a native plugin, joined to the bridge, context and activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
    private Bridge bridge;

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Called once the plugin is joined to the bridge. */
    public void load() {}

    /** Called when the host activity is destroyed. */
    protected void handleOnDestroy() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
    }
}
