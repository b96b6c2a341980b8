package com.landador.querypriceproject;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

/**
 * Offers two ways to join a network: the older WifiConfiguration path and a WifiNetworkSpecifier
 * request.
 */
public class WifiConnector {

    private WifiManager wifiManager;

    public WifiConnector(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean connectToWifi2(Context context, String ssid, String password) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes. A bare name would be read
        // differently.
        wifiConfig.SSID = String.format("\"%s\"", ssid);

        // 根据密码类型进行配置
        if (password == null || password.isEmpty()) {
            // 开放网络（无密码）
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}")) {
            // WEP密码处理
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // A hex WEP key is given bare; only a text key is quoted
            wifiConfig.wepKeys[0] = password;
            wifiConfig.wepTxKeyIndex = 0;
        } else {
            // WPA/WPA2密码处理
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
        }

        // The current network is dropped before the new one is enabled, and kept when the new one
        // could not be added. With the second argument true, enableNetwork disables the others.
        int networkId = wifiManager.addNetwork(wifiConfig);
        if (networkId == -1) {
            return false;
        }
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        // Reports only whether the reconnect request was accepted, not whether the network was
        // actually joined.
        return wifiManager.reconnect();
    }

    /**
     * Returns at once; the result arrives later through the callback. WifiNetworkSpecifier needs
     * Android 10 (API 29) or later.
     */
    public void connectToWifi(Context context, String ssid, String password) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 使用 WifiNetworkSpecifier 请求连接到指定 Wi-Fi
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        // Without a password the network is open
        if (password != null && !password.isEmpty()) {
            builder.setWpa2Passphrase(password);
        }
        WifiNetworkSpecifier specifier = builder.build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build();

        // Once connected, all of this process's sockets go over this network. This binding is not
        // undone here, and a failed request does nothing.
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // 网络连接成功，可以执行后续操作
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // 网络连接失败，可以执行错误处理逻辑
            }
        });
    }

}
