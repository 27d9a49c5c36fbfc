/*
 * A lazily created singleton holding remote configuration values. On first access the constructor
 * applies the JSON last stored under CONFIG_KEY through UserDefaults. updateConfig requests
 * config.php from ServerConfig.SERVER_URL with OkHttp. A successful response is applied on the
 * main thread and stored only when applyConfig accepts it. applyConfig parses with
 * JsonHelper.toMap and resets every field from the parsed map.
 */
package com.welbelix.lib;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.model.ServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Remote configuration from the app's server (review mode, recommendation, recommended apps,
 * thumbnail codec). The last configuration fetched is stored and used from the next start on.
 */
public class RemoteManager {
    private static final String CONFIG_KEY = "remote_config";

    private static RemoteManager instance;

    public static synchronized RemoteManager sharedManager() {
        if (instance == null)
            instance = new RemoteManager();
        return instance;
    }

    /**
     * Each apply replaces this list with a new one rather than changing it, so a reference taken
     * earlier keeps the old entries.
     */
    public ArrayList<AppInfo> recommandApps = new ArrayList<AppInfo>();
    private boolean inReview = false;
    private String recommandDesc = "";
    private String recommandUrl = "";
    private boolean useNewThumbCodec = false;

    private RemoteManager() {
        // The empty default parses to an empty map, which applyConfig rejects, so a first start
        // keeps the field defaults.
        applyConfig(UserDefaults.standardUserDefaults().stringForKey(CONFIG_KEY, ""));
    }

    public boolean inReview() {
        return inReview;
    }

    public String recommandDesc() {
        return recommandDesc;
    }

    public String recommandUrl() {
        return recommandUrl;
    }

    public boolean useNewThumbCodec() {
        return useNewThumbCodec;
    }

    /**
     * Fetches the configuration in the background and applies and stores it on the main thread.
     * A failed request keeps the current configuration.
     */
    public void updateConfig() {
        Request request = new Request.Builder().url(ServerConfig.SERVER_URL + "config.php").build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, and a non-success response is dropped
                // after reading.
                final String json = response.body().string();
                if (!response.isSuccessful())
                    return;
                // Applying on the main thread keeps every field change on that one thread.
                UIApplication.getApp().postInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only accepted text is stored, so a non-object or empty response never
                        // overwrites the saved configuration.
                        if (applyConfig(json))
                            UserDefaults.standardUserDefaults().setObject(CONFIG_KEY, json);
                    }
                });
            }
        });
    }

    private boolean applyConfig(String json) {
        Map<String, Object> config = JsonHelper.toMap(json);
        // An empty object "{}" is rejected too, leaving all fields as they were.
        if (config.isEmpty())
            return false;
        // Only a JSON true counts. The string "true" or the number 1 gives false.
        inReview = Boolean.TRUE.equals(config.get("in_review"));
        recommandDesc = text(config.get("recommand_desc"));
        recommandUrl = text(config.get("recommand_url"));
        // A missing key also gives false, because each apply resets every flag.
        useNewThumbCodec = Boolean.TRUE.equals(config.get("use_new_thumb_codec"));
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        Object list = config.get("apps");
        if (list instanceof List) {
            for (Object item : (List) list) {
                Map app = (Map) item;
                AppInfo info = new AppInfo();
                info.iconUrl = text(app.get("icon_url"));
                info.title = text(app.get("title"));
                info.desc = text(app.get("desc"));
                // A missing or null field becomes "" through text().
                info.packageName = text(app.get("package_name"));
                apps.add(info);
            }
        }
        recommandApps = apps;
        return true;
    }

    private static String text(Object value) {
        // Other values use toString. For example the Integer 5 becomes "5".
        return value == null ? "" : value.toString();
    }
}
