package top.onebook2025.onebookweb.ytdlp;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The extractor's HTTP client, on HttpURLConnection. */
final class ExtractorDownloader extends Downloader {
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

    @Override
    public Response execute(Request request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setRequestMethod(request.httpMethod());
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (request.headers() != null) {
                for (Map.Entry<String, List<String>> h : request.headers().entrySet()) {
                    conn.setRequestProperty(h.getKey(), String.join(", ", h.getValue()));
                }
            }
            byte[] body = request.dataToSend();
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    is.transferTo(bytes);
                }
            }
            return new Response(code, conn.getHeaderFields(),
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8), conn.getURL().toString());
        } finally {
            conn.disconnect();
        }
    }
}
