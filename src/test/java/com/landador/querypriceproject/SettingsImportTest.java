/*
 * Robolectric tests for importing settings from a scanned JSON code. A complete code joins its
 * Wi-Fi and registers one more network callback. It also stores the server address under the LAN
 * keys and the shop name, then toasts that it is done, and the next scan queries the imported
 * server. A truncated code produces no completion toast, and a code without a password still
 * imports. A separate test calls WifiConnector.connectToWifi2 directly and checks how the network
 * configuration is stored.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a scanned JSON settings code joins the Wi-Fi and points the app at the imported server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsImportTest {

    @Test
    public void jsonCodeJoinsWifiAndSwitchesToTheImportedLanServer() throws Exception {
        try (PriceServer server = new PriceServer()) {
            server.product("7501", "Café", "55.00", 0);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The count is taken first so that exactly one new network callback can be tied to the
            // import.
            int callbacksBefore = shadowOf(connectivity).getNetworkCallbacks().size();

            Screen.scan(activity, "{\"wifiName\":\"Tienda\",\"wifiPwd\":\"clave1234\",\"ip\":\"127.0.0.1\",\"port\":\""
                    + server.port() + "\",\"shopName\":\"Tienda Sol\",\"unit\":\"$\"}");

            // showedToast searches every toast shown, because the later completion toast replaced
            // the Wi-Fi toast as the latest one.
            assertTrue(ShadowToast.showedToast("设置WIFI结束(WPA2)"));
            assertEquals("设置信息结束", ShadowToast.getTextOfLatestToast());
            assertEquals(callbacksBefore + 1, shadowOf(connectivity).getNetworkCallbacks().size());
            SharedPreferences savedata = Screen.savedata();
            // The imported ip and port go into the LAN mode keys and also into "Ip", and the mode
            // switches to lan_ip.
            assertEquals("lan_ip", savedata.getString("serverAddressMode", ""));
            assertEquals("127.0.0.1", savedata.getString("lanIp", ""));
            assertEquals(String.valueOf(server.port()), savedata.getString("lanPort", ""));
            assertEquals("127.0.0.1", savedata.getString("Ip", ""));
            assertEquals("Tienda Sol", savedata.getString("ShopName", ""));
            assertEquals("Tienda Sol", Screen.text(activity, R.id.tv_shop_name));
            assertEquals("Tienda Sol", Screen.text(activity, R.id.styletwo_circle));

            // the next scan asks the imported server
            Screen.scan(activity, "7501");
            assertEquals("Café", Screen.text(activity, R.id.tv_name));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void brokenCodeIsSkippedAndACodeWithoutPasswordJoinsAnOpenNetwork() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Screen.type is used instead of Screen.scan, which would throw when nothing changes on
        // screen. The test just lets 500 ms pass and checks that the broken code showed no
        // completion toast.
        Screen.type(activity, "{\"wifiName\":");
        Screen.pass(500);
        assertFalse(ShadowToast.showedToast("设置信息结束"));

        // This code has no wifiPwd field, and the import still completes.
        Screen.scan(activity, "{\"wifiName\":\"Abierta\",\"ip\":\"127.0.0.1\",\"port\":\"8069\",\"shopName\":\"Kiosco\"}");
        assertEquals("设置信息结束", ShadowToast.getTextOfLatestToast());
        assertEquals("Kiosco", Screen.savedata().getString("ShopName", ""));
        controller.pause().stop().destroy();
    }

    @Test
    public void olderAndroidPathGivesAHexWepKeyUnquoted() {
        Context app = RuntimeEnvironment.getApplication();
        // The key is 26 hex digits, and the expected configuration quotes the SSID but stores the
        // key unquoted in wepKeys[0].
        WifiConnector.connectToWifi2(app, "Vieja", "0123456789abcdef0123456789");

        WifiConfiguration saved = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0);
        assertEquals("\"Vieja\"", saved.SSID);
        assertEquals("0123456789abcdef0123456789", saved.wepKeys[0]);
    }
}
