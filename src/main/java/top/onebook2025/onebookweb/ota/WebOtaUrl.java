/*
 * Holds the fixed manifest address and the two checks the OTA plugin applies to remote input:
 * which URLs may be fetched and which version strings may serve as directory names.
 */
package top.onebook2025.onebookweb.ota;

import java.net.URI;

/** Web OTA：仅允许官方 HTTPS 静态资源。 */
public final class WebOtaUrl {
    public static final String HOST = "cdn.appsite.example";
    public static final String MANIFEST = "https://cdn.appsite.example/android-ota/version.json";

    private WebOtaUrl() {}

    public static boolean allowed(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI u = URI.create(url.trim());
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            if (!HOST.equalsIgnoreCase(u.getHost())) return false;
            // -1 means no explicit port, so only the default or an explicit 443 passes; port 8443
            // is refused even with the right host and path.
            if (u.getPort() != -1 && u.getPort() != 443) return false;
            String path = u.getPath() == null ? "" : u.getPath();
            return path.equals("/android-ota/version.json")
                    || path.startsWith("/android-ota/bundles/");
        } catch (Exception e) {
            return false;
        }
    }

    /** webVersion 目录名：字母数字、点、下划线、连字符。 */
    public static boolean webVersionOk(String webVersion) {
        // Caps the name at 64 characters; the loop then accepts only ASCII letters, digits, '.',
        // '_' and '-', so "1.4.2-rc_1" passes while "1.4/2" fails.
        if (webVersion == null || webVersion.isEmpty() || webVersion.length() > 64) return false;
        for (int i = 0; i < webVersion.length(); i++) {
            char c = webVersion.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
            if (!ok) return false;
        }
        return true;
    }
}
