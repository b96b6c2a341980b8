/*
 * Turns a ServerAddressConfig into derived results: the effective host and port for its mode, the
 * first validation error before saving, and the field and button state for the settings screen.
 * Every public method first swaps a null config for a default AUTO_IP config. Mode branches test
 * DOMAIN and AUTO_IP explicitly and let LAN_IP take the final fallthrough. Hosts and ports pass
 * through trimToEmpty, so results are never null and carry no surrounding whitespace.
 */
package com.landador.querypriceproject.server;

public class ServerAddressResolver {
    /**
     * Only the draft pair belonging to the current mode is returned. For example, with mode
     * DOMAIN, domainHost " h " and domainPort null, the result is host "h" and port "".
     */
    public ResolvedAddress resolveEffectiveAddress(ServerAddressConfig config) {
        ServerAddressConfig safeConfig = safeConfig(config);

        if (safeConfig.getMode() == ServerAddressMode.DOMAIN) {
            return new ResolvedAddress(
                    trimToEmpty(safeConfig.getDomainHost()),
                    trimToEmpty(safeConfig.getDomainPort())
            );
        }

        if (safeConfig.getMode() == ServerAddressMode.AUTO_IP) {
            return new ResolvedAddress(
                    trimToEmpty(safeConfig.getAutoIp()),
                    trimToEmpty(safeConfig.getAutoPort())
            );
        }

        return new ResolvedAddress(
                trimToEmpty(safeConfig.getLanIp()),
                trimToEmpty(safeConfig.getLanPort())
        );
    }

    /**
     * Only the first problem found is reported. In DOMAIN mode the host is checked before the
     * port, so if both are blank the result is DOMAIN_HOST_EMPTY.
     */
    public ValidationError validateForSave(ServerAddressConfig config) {
        ServerAddressConfig safeConfig = safeConfig(config);

        if (safeConfig.getMode() == ServerAddressMode.DOMAIN) {
            if (isBlank(safeConfig.getDomainHost())) {
                return ValidationError.DOMAIN_HOST_EMPTY;
            }
            if (isBlank(safeConfig.getDomainPort())) {
                return ValidationError.DOMAIN_PORT_EMPTY;
            }
            return ValidationError.NONE;
        }

        // An AUTO_IP address comes from discovery rather than typing, so a missing host or port
        // gives one combined error.
        if (safeConfig.getMode() == ServerAddressMode.AUTO_IP) {
            if (isBlank(safeConfig.getAutoIp()) || isBlank(safeConfig.getAutoPort())) {
                return ValidationError.AUTO_DISCOVERY_EMPTY;
            }
            return ValidationError.NONE;
        }

        if (isBlank(safeConfig.getLanIp())) {
            return ValidationError.LAN_IP_EMPTY;
        }
        if (isBlank(safeConfig.getLanPort())) {
            return ValidationError.LAN_PORT_EMPTY;
        }
        return ValidationError.NONE;
    }

    /**
     * The host and port shown come from resolveEffectiveAddress, so they are trimmed and match
     * what would be used to connect.
     */
    public UiState buildUiState(ServerAddressConfig config) {
        ServerAddressConfig safeConfig = safeConfig(config);
        ResolvedAddress resolvedAddress = resolveEffectiveAddress(safeConfig);

        // In AUTO_IP mode both fields are read-only, and the discovery button and hint are shown,
        // because the values are filled in by discovery.
        if (safeConfig.getMode() == ServerAddressMode.AUTO_IP) {
            return new UiState(
                    AddressLabelType.AUTO_IP,
                    resolvedAddress.getHost(),
                    resolvedAddress.getPort(),
                    false,
                    false,
                    true,
                    true
            );
        }

        if (safeConfig.getMode() == ServerAddressMode.DOMAIN) {
            return new UiState(
                    AddressLabelType.DOMAIN,
                    resolvedAddress.getHost(),
                    resolvedAddress.getPort(),
                    true,
                    true,
                    false,
                    false
            );
        }

        // LAN_IP shares the DOMAIN flag layout and differs only in the label type.
        return new UiState(
                AddressLabelType.LAN_IP,
                resolvedAddress.getHost(),
                resolvedAddress.getPort(),
                true,
                true,
                false,
                false
        );
    }

    /**
     * This mutates and returns the caller's config; a new default config is created only when null
     * is passed. The mode is forced to LAN_IP and the imported values are trimmed, so null becomes
     * "".
     */
    public ServerAddressConfig applyImportedLanConfig(ServerAddressConfig config, String lanIp, String lanPort) {
        ServerAddressConfig safeConfig = safeConfig(config);
        safeConfig.setMode(ServerAddressMode.LAN_IP);
        safeConfig.setLanIp(trimToEmpty(lanIp));
        safeConfig.setLanPort(trimToEmpty(lanPort));
        return safeConfig;
    }

    /**
     * Falls back to a fresh config so callers may pass null. That fresh config has mode AUTO_IP
     * and all drafts null.
     */
    private ServerAddressConfig safeConfig(ServerAddressConfig config) {
        return config == null ? new ServerAddressConfig() : config;
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Whitespace-only strings such as "  " count as blank.
     */
    private static boolean isBlank(String value) {
        return trimToEmpty(value).isEmpty();
    }

    public enum ValidationError {
        NONE,
        DOMAIN_HOST_EMPTY,
        DOMAIN_PORT_EMPTY,
        LAN_IP_EMPTY,
        LAN_PORT_EMPTY,
        AUTO_DISCOVERY_EMPTY
    }

    public enum AddressLabelType {
        DOMAIN,
        LAN_IP,
        AUTO_IP
    }

    public static class ResolvedAddress {
        private final String host;
        private final String port;

        public ResolvedAddress(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() { return host; }

        public String getPort() { return port; }
    }

    public static class UiState {
        private final AddressLabelType labelType;
        private final String hostValue;
        private final String portValue;
        private final boolean hostEditable;
        private final boolean portEditable;
        private final boolean showDiscoveryButton;
        private final boolean showDiscoveryHint;

        public UiState(
                AddressLabelType labelType,
                String hostValue,
                String portValue,
                boolean hostEditable,
                boolean portEditable,
                boolean showDiscoveryButton,
                boolean showDiscoveryHint
        ) {
            this.labelType = labelType;
            this.hostValue = hostValue;
            this.portValue = portValue;
            this.hostEditable = hostEditable;
            this.portEditable = portEditable;
            this.showDiscoveryButton = showDiscoveryButton;
            this.showDiscoveryHint = showDiscoveryHint;
        }

        public AddressLabelType getLabelType() { return labelType; }

        public String getHostValue() { return hostValue; }

        public String getPortValue() { return portValue; }

        public boolean isHostEditable() { return hostEditable; }

        public boolean isPortEditable() { return portEditable; }

        public boolean isShowDiscoveryButton() { return showDiscoveryButton; }

        public boolean isShowDiscoveryHint() { return showDiscoveryHint; }
    }
}
