// Stand-in for Capacitor: one call from the web app, with its data and the way back for its outcome.
package com.getcapacitor;

public class PluginCall {

    /** Receives the outcome: the result on resolve, or the error message on reject. */
    public interface Outcome {
        void done(JSObject result, String error);
    }

    private final JSObject data;
    private final Outcome outcome;

    public PluginCall(JSObject data, Outcome outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        outcome.done(result, null);
    }

    public void reject(String message) {
        outcome.done(null, message);
    }
}
