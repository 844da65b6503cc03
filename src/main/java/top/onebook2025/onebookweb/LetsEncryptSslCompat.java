/*
 * Builds one TLS trust store from the platform's accepted issuers plus the root certificates
 * packaged as raw resources, then installs it process-wide as the default SSLContext and as the
 * default socket factory for HttpsURLConnection. OneBookApp calls install before super.onCreate,
 * so connections opened later, such as the OTA downloads, use the combined anchors. A static flag
 * makes repeated calls do nothing once one has succeeded.
 */
package top.onebook2025.onebookweb;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Let's Encrypt 兼容：系统信任链 + res/raw 中的 ISRG / LE 根证书 */
final class LetsEncryptSslCompat {

    private static final String TAG = "OBSslCompat";
    /**
     * Set only after both defaults are replaced; if any step throws, it stays false and a later
     * install call starts over.
     */
    private static boolean installed = false;

    private LetsEncryptSslCompat() {}

    static synchronized void install(Context context) {
        if (installed) return;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            TrustManagerFactory sys =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore yields the platform's default trust managers, whose accepted issuers
            // are copied in so the new store still trusts every system root, not only the bundled
            // ones.
            sys.init((KeyStore) null);
            for (TrustManager tm : sys.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    int i = 0;
                    for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        ks.setCertificateEntry("system-" + (i++), c);
                    }
                }
            }

            int[] extra = {
                    R.raw.isrg_root_x1,
                    R.raw.isrg_root_x2,
                    R.raw.isrg_root_yr,
                    R.raw.isrg_root_yr_x1,
                    R.raw.isrg_root_ye,
                    R.raw.isrg_root_ye_x2,
                    R.raw.le_yr2,
                    R.raw.le_ye2,
            };
            int added = 0;
            // Each resource is parsed on its own: an unreadable or malformed certificate is logged
            // and skipped, and added counts only stored ones, so the log reads extras=7 if one of
            // the eight fails.
            for (int resId : extra) {
                try (InputStream in = new BufferedInputStream(
                        context.getResources().openRawResource(resId))) {
                    Certificate cert = cf.generateCertificate(in);
                    ks.setCertificateEntry("le-" + resId, cert);
                    added++;
                } catch (Exception e) {
                    Log.w(TAG, "skip cert res=" + resId, e);
                }
            }

            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);

            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            installed = true;
            Log.i(TAG, "installed LE trust anchors extras=" + added);
        } catch (Exception e) {
            Log.e(TAG, "failed to install LE trust anchors", e);
        }
    }
}
