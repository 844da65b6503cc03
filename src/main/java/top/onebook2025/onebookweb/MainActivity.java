package top.onebook2025.onebookweb;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import top.onebook2025.onebookweb.chrome.SystemChromePlugin;
import top.onebook2025.onebookweb.ota.WebOtaPlugin;
import top.onebook2025.onebookweb.whisper.WhisperPlugin;
import top.onebook2025.onebookweb.ytdlp.YtDlpPlugin;

/** Hosts the web app and registers the native plugins it calls. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(WebOtaPlugin.class);
        registerPlugin(WhisperPlugin.class);
        registerPlugin(YtDlpPlugin.class);
        registerPlugin(SystemChromePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
