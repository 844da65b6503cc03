package top.onebook2025.onebookweb;

import android.app.Application;

/** Installs the Let's Encrypt trust anchors before super.onCreate(). */
public class OneBookApp extends Application {
    @Override
    public void onCreate() {
        // Runs before super.onCreate() so the new TLS defaults are in place before anything
        // started from the base class opens a connection.
        LetsEncryptSslCompat.install(this);
        super.onCreate();
    }
}
