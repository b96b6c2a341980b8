/*
 * Plain JUnit tests, run without Robolectric, for the address rules. ServerAddressStorage reads a
 * ServerAddressConfig from a string map and writes the effective or discovered address back into
 * one. ServerAddressResolver validates a config for saving, resolves its effective host and port,
 * and applies an imported LAN address. ServerAddressMode maps between enum values, stored strings
 * and spinner positions.
 */
package com.landador.querypriceproject.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The address rules that the settings screen, the JSON import and discovery rest on. */
public class ServerAddressRulesTest {
    /**
     * JUnit creates a new instance for each test method, so these helpers are fresh in every test.
     */
    private final ServerAddressStorage storage = new ServerAddressStorage();
    private final ServerAddressResolver resolver = new ServerAddressResolver();

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void legacyAddressFillsTheDraftsOnlyWhenNoModeWasSaved() {
        // With no saved mode, the legacy Ip fills both lanIp and autoIp; lanPort takes the lanPort
        // key (9000), and autoPort takes the legacy port (8069).
        ServerAddressConfig legacy = storage.readConfig(values("Ip", "10.0.0.5", "port", "8069", "lanPort", "9000"));
        assertEquals(ServerAddressMode.AUTO_IP, legacy.getMode());
        assertEquals("10.0.0.5", legacy.getLanIp());
        assertEquals("9000", legacy.getLanPort());
        assertEquals("10.0.0.5", legacy.getAutoIp());
        assertEquals("8069", legacy.getAutoPort());

        // An unknown mode string reads as AUTO_IP, but because a mode key exists the legacy Ip is
        // not copied.
        ServerAddressConfig unknownMode = storage.readConfig(values("serverAddressMode", "cloud", "Ip", "10.0.0.5"));
        assertEquals(ServerAddressMode.AUTO_IP, unknownMode.getMode());
        assertEquals(null, unknownMode.getAutoIp());

        ServerAddressConfig saved = storage.readConfig(values("serverAddressMode", "lan_ip", "Ip", "10.0.0.5"));
        assertEquals(ServerAddressMode.LAN_IP, saved.getMode());
        assertEquals(null, saved.getLanIp());
    }

    @Test
    public void effectiveAddressFollowsTheModeAndDiscoveryOnlyActivatesInAutoMode() {
        // The domain host is padded with spaces, and syncing to the legacy keys writes it trimmed
        // into Ip.
        ServerAddressConfig config = storage.readConfig(values("serverAddressMode", "domain", "domainHost", " precios.example ",
                "domainPort", "80", "lanIp", "10.0.0.5", "lanPort", "8069"));
        assertEquals("precios.example", storage.syncEffectiveAddressToLegacy(new HashMap<>(), config).get("Ip"));

        // A discovery result written in domain mode records autoIp but keeps the mode and writes
        // no Ip.
        Map<String, String> found = storage.writeAutoDiscoveryResult(new HashMap<>(), config, "10.0.0.9", "8070", false);
        assertEquals("domain", found.get("serverAddressMode"));
        assertEquals("10.0.0.9", found.get("autoIp"));
        assertFalse(found.containsKey("Ip"));

        // An import trims the host and port, switches to LAN_IP and leaves the domain host in
        // place.
        ServerAddressConfig imported = resolver.applyImportedLanConfig(config, " 127.0.0.1 ", "8069 ");
        assertEquals(ServerAddressMode.LAN_IP, imported.getMode());
        assertEquals("127.0.0.1", resolver.resolveEffectiveAddress(imported).getHost());
        assertEquals("8069", resolver.resolveEffectiveAddress(imported).getPort());
        assertEquals("precios.example", imported.getDomainHost().trim());

        // A default config (AUTO_IP with nothing discovered) syncs an empty Ip.
        ServerAddressConfig autoWithoutResult = new ServerAddressConfig();
        assertEquals("", storage.syncEffectiveAddressToLegacy(new HashMap<>(), autoWithoutResult).get("Ip"));
    }

    @Test
    public void saveChecksTheHostBeforeThePortAndBlankCountsAsEmpty() {
        ServerAddressConfig config = new ServerAddressConfig();
        config.setMode(ServerAddressMode.DOMAIN);
        // The host is checked first: with host and port both unset, and again with a blank host
        // and port 80, the error is DOMAIN_HOST_EMPTY.
        assertEquals(ServerAddressResolver.ValidationError.DOMAIN_HOST_EMPTY, resolver.validateForSave(config));
        config.setDomainHost("   ");
        config.setDomainPort("80");
        assertEquals(ServerAddressResolver.ValidationError.DOMAIN_HOST_EMPTY, resolver.validateForSave(config));
        config.setDomainHost("precios.example");
        assertEquals(ServerAddressResolver.ValidationError.NONE, resolver.validateForSave(config));

        config.setMode(ServerAddressMode.AUTO_IP);
        // An auto IP without a port still gives AUTO_DISCOVERY_EMPTY.
        config.setAutoIp("10.0.0.9");
        assertEquals(ServerAddressResolver.ValidationError.AUTO_DISCOVERY_EMPTY, resolver.validateForSave(config));
        // Setting a null mode makes it read back as AUTO_IP.
        config.setMode(null);
        assertEquals(ServerAddressMode.AUTO_IP, config.getMode());

        // Spinner position 7 maps to LAN_IP, and fromValue is case-sensitive, so "LAN_IP" falls
        // back to AUTO_IP.
        assertEquals(ServerAddressMode.LAN_IP, ServerAddressMode.fromSpinnerPosition(7));
        assertEquals(ServerAddressMode.AUTO_IP, ServerAddressMode.fromValue("LAN_IP"));
        // Every mode must round-trip through both its spinner position and its stored value.
        for (ServerAddressMode mode : ServerAddressMode.values()) {
            assertEquals(mode, ServerAddressMode.fromSpinnerPosition(mode.toSpinnerPosition()));
            assertEquals(mode, ServerAddressMode.fromValue(mode.getValue()));
        }
    }
}
