package com.landador.querypriceproject;

/**
 * The settings code a shop scans as JSON: the Wi-Fi to join, the shop server's LAN address, the
 * shop name and the price unit. Parsed with Gson, so the field names are the JSON keys.
 */
public class SettingInfo {
    private String wifiName;
    private String wifiPwd;
    private String ip;
    private String port;
    private String shopName;
    private String unit;

    public String getWifiName() { return wifiName; }

    public String getWifiPwd() { return wifiPwd; }

    public String getIp() { return ip; }

    public String getPort() { return port; }

    public String getShopName() { return shopName; }

    public String getUnit() { return unit; }
}
