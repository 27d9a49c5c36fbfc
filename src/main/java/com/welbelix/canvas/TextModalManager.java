/*
 * Loads text style presets from the asset modals/modals.json into a list and shares them through
 * one lazily created instance. sharedManager builds it on first call, and the constructor loads at
 * once.
 */
package com.welbelix.canvas;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextModalManager {
    private static TextModalManager _instance = null;

    public ArrayList<TextModalInfo> modals;

    public TextModalManager() {
        this.modals = new ArrayList<>();
        this.loadModals();
    }

    public static TextModalManager sharedManager() {
        // Creation happens inside the lock, so concurrent first calls make one instance.
        synchronized (TextModalManager.class) {
            if (_instance == null) {
                _instance = new TextModalManager();
            }
        }
        return _instance;
    }

    public void loadModals() {
        // Replaced, not cleared, so a list fetched before a reload keeps its old entries; a
        // missing or empty file leaves it empty.
        this.modals = new ArrayList<>();

        String fileName = "modals/modals.json";
        String text = FileHelper.getFromAssets(fileName, UIApplication.getApp());
        if (text == null || text.length() <= 0) {
            return;
        }

        Map<String, Object> map = JsonHelper.toMap(text);
        if (map.containsKey("modals")) {
            // Expects a top-level "modals" array of objects; each becomes a TextModalInfo in file
            // order.
            List<Map<String, ?>> list = (List<Map<String, ?>>) map.get("modals");
            for (int i = 0; i < list.size(); i++) {
                Map<String, ?> obj = list.get(i);
                TextModalInfo modal = new TextModalInfo(obj);
                this.modals.add(modal);
            }
        }
    }
}
