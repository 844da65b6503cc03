// Stand-in for Capacitor's bridge: hands the web app's calls to plugins by name and carries their events back.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {

    /** Receives every event a plugin sends with notifyListeners. */
    public interface Listener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile String serverBasePath;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws Exception {
        this.activity = activity;
        // As on a cold start, the web app is served from the base path stored by the last update.
        serverBasePath = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null);
        for (Class<? extends Plugin> c : pluginClasses) {
            Plugin plugin = c.getDeclaredConstructor().newInstance();
            plugin.attach(this);
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getServerBasePath() {
        return serverBasePath;
    }

    public void setServerBasePath(String path) {
        serverBasePath = path;
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    void notifyListeners(String pluginName, String eventName, JSObject data) {
        for (Listener l : listeners) l.onEvent(pluginName, eventName, data);
    }

    /** Calls the @PluginMethod named methodName of the plugin named pluginName. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginName);
        Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!m.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException("not a plugin method: " + methodName);
        }
        // Runs the method on the caller's thread before returning; Capacitor posts plugin calls to
        // a background handler thread instead.
        m.invoke(plugin, call);
    }
}
