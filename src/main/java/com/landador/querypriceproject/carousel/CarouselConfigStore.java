/*
 * Converts CarouselConfig to and from JSON with Gson and keeps it in two places: a file in the
 * app's internal files directory and a SharedPreferences string under PREF_KEY. Every conversion
 * passes through normalize, so callers get no null fields, positive timings, and only the fields
 * that apply to the type. The Context-taking load prefers the file and falls back to preferences,
 * and the Context-taking save writes the file first, then preferences. Blank or malformed JSON
 * yields the default config instead of an exception.
 */
package com.landador.querypriceproject.carousel;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class CarouselConfigStore {
    public static final String PREF_KEY = "carouselConfig";
    public static final String CONFIG_FILE = "carousel_config.json";
    private static final Gson GSON = new Gson();

    private CarouselConfigStore() {
    }

    public static CarouselConfig defaultConfig() {
        return normalize(new CarouselConfig());
    }

    public static String toJson(CarouselConfig config) {
        return GSON.toJson(normalize(config));
    }

    public static CarouselConfig fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return defaultConfig();
        }

        try {
            // Gson sets fields directly, so explicit JSON nulls can leave fields null and bypass
            // the setters' guards; normalize repairs them.
            CarouselConfig config = GSON.fromJson(json, CarouselConfig.class);
            // The JSON literal null parses to a null object, which also becomes the default
            // config.
            return config == null ? defaultConfig() : normalize(config);
        } catch (Exception e) {
            return defaultConfig();
        }
    }

    public static CarouselConfig load(SharedPreferences sharedPreferences) {
        return fromJson(sharedPreferences == null ? null : sharedPreferences.getString(PREF_KEY, null));
    }

    public static CarouselConfig load(Context context, SharedPreferences sharedPreferences) {
        // Without preferences the file is not read either, even if it exists.
        if (sharedPreferences == null) {
            return defaultConfig();
        }

        if (context != null) {
            String fileConfig = loadFromFile(context);
            // A missing, blank or unreadable file falls through to the preferences copy.
            if (fileConfig != null && !fileConfig.trim().isEmpty()) {
                return fromJson(fileConfig);
            }
        }

        return fromJson(sharedPreferences.getString(PREF_KEY, null));
    }

    public static void save(SharedPreferences sharedPreferences, CarouselConfig config) {
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit().putString(PREF_KEY, toJson(config)).apply();
    }

    public static void save(Context context, SharedPreferences sharedPreferences, CarouselConfig config) {
        if (sharedPreferences == null) {
            return;
        }

        String json = toJson(config);

        if (context != null) {
            // saveToFile swallows its own errors, so preferences are still updated when the file
            // write fails.
            saveToFile(context, json);
        }

        sharedPreferences.edit().putString(PREF_KEY, json).apply();
    }

    private static String loadFromFile(Context context) {
        try {
            File file = new File(context.getFilesDir(), CONFIG_FILE);
            if (!file.exists()) {
                return null;
            }

            try (FileInputStream fis = new FileInputStream(file);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                 BufferedReader reader = new BufferedReader(isr)) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, which leaves the JSON unchanged because Gson's
                    // default output is a single line.
                    sb.append(line);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void saveToFile(Context context, String json) {
        try {
            File file = new File(context.getFilesDir(), CONFIG_FILE);
            // Opening FileOutputStream truncates any existing file before the new JSON is written.
            try (FileOutputStream fos = new FileOutputStream(file);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                osw.write(json);
            }
        } catch (Exception e) {
        }
    }

    public static CarouselConfig normalize(CarouselConfig config) {
        // A null input yields a fresh default instance; otherwise the given object is changed in
        // place and returned.
        if (config == null) {
            config = new CarouselConfig();
        }
        if (config.getType() == null) {
            config.setType(CarouselType.IMAGE_LIST);
        }
        // The type decides which source field survives: ONLINE_URL clears items, and every other
        // type clears onlineUrl. Example: an IMAGE_LIST config holding URL "x" comes back with URL
        // "".
        if (config.getType() == CarouselType.ONLINE_URL) {
            config.setItems(new ArrayList<>());
        } else {
            config.setOnlineUrl("");
        }
        if (config.getItems() == null) {
            config.setItems(new ArrayList<>());
        }
        if (config.getOnlineUrl() == null) {
            config.setOnlineUrl("");
        }
        // Background music is kept only for IMAGE_LIST, the only mode in which CarouselFragment
        // starts a music player.
        if (config.getType() != CarouselType.IMAGE_LIST) {
            config.setBgMusic("");
        }
        if (config.getBgMusic() == null) {
            config.setBgMusic("");
        }
        // Zero or negative timings fall back to the defaults; for example, intervalMs -5 becomes
        // 8000.
        if (config.getIntervalMs() <= 0) {
            config.setIntervalMs(CarouselConfig.DEFAULT_INTERVAL_MS);
        }
        if (config.getIdleDelayMs() <= 0) {
            config.setIdleDelayMs(CarouselConfig.DEFAULT_IDLE_DELAY_MS);
        }
        return config;
    }
}
