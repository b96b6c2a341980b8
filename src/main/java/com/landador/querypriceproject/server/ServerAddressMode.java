/*
 * Each address mode carries a stored string value and a spinner index, and conversions from either
 * form fall back to a default mode instead of failing.
 */
package com.landador.querypriceproject.server;

public enum ServerAddressMode {
    DOMAIN("domain", 0),
    LAN_IP("lan_ip", 1),
    AUTO_IP("auto_ip", 2);

    private final String value;
    private final int spinnerPosition;

    ServerAddressMode(String value, int spinnerPosition) {
        this.value = value;
        this.spinnerPosition = spinnerPosition;
    }

    public String getValue() { return value; }

    public int toSpinnerPosition() { return spinnerPosition; }

    /**
     * Matching is exact and case-sensitive, so null, "" or "Domain" all yield AUTO_IP.
     */
    public static ServerAddressMode fromValue(String value) {
        if (value == null) {
            return AUTO_IP;
        }
        for (ServerAddressMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return AUTO_IP;
    }

    /**
     * Unknown positions such as -1 fall back to LAN_IP, unlike fromValue, which falls back to
     * AUTO_IP.
     */
    public static ServerAddressMode fromSpinnerPosition(int position) {
        for (ServerAddressMode mode : values()) {
            if (mode.spinnerPosition == position) {
                return mode;
            }
        }
        return LAN_IP;
    }
}
