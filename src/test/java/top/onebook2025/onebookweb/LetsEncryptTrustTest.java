package top.onebook2025.onebookweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import javax.net.ssl.SSLContext;

/** On its own: the app installs its TLS defaults once a process, at the first start. */
@RunWith(RobolectricTestRunner.class)
public class LetsEncryptTrustTest {

    @Test
    public void startInstallsLetsEncryptTrustAnchors() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The JDK's own default context reports "Default"; the one the app installs was made as "TLS".
        assertEquals("TLS", SSLContext.getDefault().getProtocol());
        assertTrue(ShadowLog.getLogsForTag("OBSslCompat").stream()
                .anyMatch(l -> l.msg.equals("installed LE trust anchors extras=8")));
    }
}
