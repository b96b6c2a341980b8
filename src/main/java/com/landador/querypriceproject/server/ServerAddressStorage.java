/*
 * Converts a ServerAddressConfig to and from a flat string map whose keys mirror SharedPreferences
 * entries. Each SharedPreferences overload builds a fresh HashMap through its Map counterpart,
 * copies every entry into one editor, then calls apply(). The legacy Ip/port keys hold the
 * effective address that the resolver computes. On read, they seed empty drafts only when no mode
 * was saved.
 */
package com.landador.querypriceproject.server;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class ServerAddressStorage {
    public static final String KEY_SERVER_ADDRESS_MODE = "serverAddressMode";
    public static final String KEY_DOMAIN_HOST = "domainHost";
    public static final String KEY_DOMAIN_PORT = "domainPort";
    public static final String KEY_LAN_IP = "lanIp";
    public static final String KEY_LAN_PORT = "lanPort";
    public static final String KEY_AUTO_IP = "autoIp";
    public static final String KEY_AUTO_PORT = "autoPort";
    /**
     * Legacy keys: they are read only when no mode is stored, and written only by
     * syncEffectiveAddressToLegacy.
     */
    public static final String KEY_IP = "Ip";
    public static final String KEY_PORT = "port";

    private final ServerAddressResolver resolver = new ServerAddressResolver();

    public ServerAddressConfig readConfig(Map<String, String> rawValues) {
        Map<String, String> values = rawValues == null ? new HashMap<>() : rawValues;

        ServerAddressConfig config = new ServerAddressConfig();

        String rawMode = values.get(KEY_SERVER_ADDRESS_MODE);
        // Blankness is captured before fromValue turns a missing mode into AUTO_IP, because
        // afterwards the missing and saved cases can no longer be told apart.
        boolean modeMissing = isBlank(rawMode);
        config.setMode(ServerAddressMode.fromValue(rawMode));

        config.setDomainHost(values.get(KEY_DOMAIN_HOST));
        config.setDomainPort(values.get(KEY_DOMAIN_PORT));
        config.setLanIp(values.get(KEY_LAN_IP));
        config.setLanPort(values.get(KEY_LAN_PORT));
        config.setAutoIp(values.get(KEY_AUTO_IP));
        config.setAutoPort(values.get(KEY_AUTO_PORT));

        // No saved mode: fill empty drafts from the legacy Ip/port keys
        if (modeMissing) {
            if (isBlank(config.getLanIp())) {
                config.setLanIp(values.get(KEY_IP));
            }
            if (isBlank(config.getLanPort())) {
                config.setLanPort(values.get(KEY_PORT));
            }
            if (isBlank(config.getAutoIp())) {
                config.setAutoIp(values.get(KEY_IP));
            }
            if (isBlank(config.getAutoPort())) {
                config.setAutoPort(values.get(KEY_PORT));
            }
        }

        return config;
    }

    public ServerAddressConfig readConfig(SharedPreferences sharedPreferences) {
        Map<String, String> values = new HashMap<>();
        if (sharedPreferences != null) {
            // The mode defaults to null rather than "" so that a missing key leaves modeMissing
            // true; the other keys default to "".
            values.put(KEY_SERVER_ADDRESS_MODE, sharedPreferences.getString(KEY_SERVER_ADDRESS_MODE, null));
            values.put(KEY_DOMAIN_HOST, sharedPreferences.getString(KEY_DOMAIN_HOST, ""));
            values.put(KEY_DOMAIN_PORT, sharedPreferences.getString(KEY_DOMAIN_PORT, ""));
            values.put(KEY_LAN_IP, sharedPreferences.getString(KEY_LAN_IP, ""));
            values.put(KEY_LAN_PORT, sharedPreferences.getString(KEY_LAN_PORT, ""));
            values.put(KEY_AUTO_IP, sharedPreferences.getString(KEY_AUTO_IP, ""));
            values.put(KEY_AUTO_PORT, sharedPreferences.getString(KEY_AUTO_PORT, ""));
            values.put(KEY_IP, sharedPreferences.getString(KEY_IP, ""));
            values.put(KEY_PORT, sharedPreferences.getString(KEY_PORT, ""));
        }
        return readConfig(values);
    }

    /**
     * Writes into the given map, or into a new one if it is null, and returns that same map.
     * Drafts are copied untrimmed with null turned into "". The legacy Ip and port keys are left
     * unchanged.
     */
    public Map<String, String> writeModeAndDrafts(Map<String, String> targetValues, ServerAddressConfig config) {
        Map<String, String> values = ensureMap(targetValues);
        ServerAddressConfig safeConfig = safeConfig(config);

        values.put(KEY_SERVER_ADDRESS_MODE, safeConfig.getMode().getValue());
        values.put(KEY_DOMAIN_HOST, valueOrEmpty(safeConfig.getDomainHost()));
        values.put(KEY_DOMAIN_PORT, valueOrEmpty(safeConfig.getDomainPort()));
        values.put(KEY_LAN_IP, valueOrEmpty(safeConfig.getLanIp()));
        values.put(KEY_LAN_PORT, valueOrEmpty(safeConfig.getLanPort()));
        values.put(KEY_AUTO_IP, valueOrEmpty(safeConfig.getAutoIp()));
        values.put(KEY_AUTO_PORT, valueOrEmpty(safeConfig.getAutoPort()));
        return values;
    }

    public void writeModeAndDrafts(SharedPreferences sharedPreferences, ServerAddressConfig config) {
        if (sharedPreferences == null) {
            return;
        }
        Map<String, String> values = writeModeAndDrafts(new HashMap<>(), config);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        putAll(editor, values);
        editor.apply();
    }

    public Map<String, String> syncEffectiveAddressToLegacy(Map<String, String> targetValues, ServerAddressConfig config) {
        Map<String, String> values = ensureMap(targetValues);
        // Values here are trimmed by the resolver, unlike the untrimmed draft values written by
        // writeModeAndDrafts.
        ServerAddressResolver.ResolvedAddress resolvedAddress = resolver.resolveEffectiveAddress(safeConfig(config));
        values.put(KEY_IP, valueOrEmpty(resolvedAddress.getHost()));
        values.put(KEY_PORT, valueOrEmpty(resolvedAddress.getPort()));
        return values;
    }

    public void syncEffectiveAddressToLegacy(SharedPreferences sharedPreferences, ServerAddressConfig config) {
        if (sharedPreferences == null) {
            return;
        }
        Map<String, String> values = syncEffectiveAddressToLegacy(new HashMap<>(), config);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        putAll(editor, values);
        editor.apply();
    }

    /**
     * The discovered values are set on the caller's config, which is mutated unless it is null,
     * before drafts are written. The optional legacy sync therefore uses them only when the mode
     * is AUTO_IP. In DOMAIN mode, the sync writes the domain address to Ip and port instead.
     */
    public Map<String, String> writeAutoDiscoveryResult(
            Map<String, String> targetValues,
            ServerAddressConfig config,
            String autoIp,
            String autoPort,
            boolean syncLegacy
    ) {
        ServerAddressConfig safeConfig = safeConfig(config);
        safeConfig.setAutoIp(autoIp);
        safeConfig.setAutoPort(autoPort);

        // Drafts and the optional legacy pair go into the same map, so the SharedPreferences
        // overload commits both in a single apply().
        Map<String, String> values = writeModeAndDrafts(targetValues, safeConfig);
        if (syncLegacy) {
            syncEffectiveAddressToLegacy(values, safeConfig);
        }
        return values;
    }

    public void writeAutoDiscoveryResult(
            SharedPreferences sharedPreferences,
            ServerAddressConfig config,
            String autoIp,
            String autoPort,
            boolean syncLegacy
    ) {
        if (sharedPreferences == null) {
            return;
        }
        Map<String, String> values = writeAutoDiscoveryResult(new HashMap<>(), config, autoIp, autoPort, syncLegacy);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        putAll(editor, values);
        editor.apply();
    }

    private static void putAll(SharedPreferences.Editor editor, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Map values are never null here because every writer passes its values through
            // valueOrEmpty.
            editor.putString(entry.getKey(), entry.getValue());
        }
    }

    private static Map<String, String> ensureMap(Map<String, String> targetValues) {
        return targetValues == null ? new HashMap<>() : targetValues;
    }

    private static ServerAddressConfig safeConfig(ServerAddressConfig config) {
        return config == null ? new ServerAddressConfig() : config;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Blank here means null or whitespace-only, matching the resolver's definition, so both
     * classes treat the same stored values as empty.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
