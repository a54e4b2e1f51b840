package remote;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.vpn.VpnSettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the remote config JSON off the main thread and hands it to the callback on the main
 * thread: null when the server does not answer or the config lacks a field that the callback reads.
 * Its address is the setting CONFIG_URL.
 */
public class RemoteConfigLoader {

    public interface ConfigCallback {
        void onResult(JsonNode jsonNode);
    }

    private final ObjectMapper mapper;

    public RemoteConfigLoader(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public void load(final ConfigCallback callback) {
        final String url = VpnSettings.shared.getString("CONFIG_URL", "");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonNode result = fetch(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private JsonNode fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                JsonNode node = mapper.readTree(in);
                return node.has("Notice") && node.has("ConfigVersion") ? node : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("RemoteConfigLoader", e.toString());
            return null;
        }
    }
}
