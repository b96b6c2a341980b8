package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the shop server is found by UDP discovery, here answered on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Test
    public void refreshButtonStoresTheFirstValidReplyAtOnce() throws Exception {
        // Auto mode is set before the activity is built, so the refresh button acts on auto_ip.
        Screen.savedata().edit().putString("serverAddressMode", "auto_ip").commit();
        try (DiscoveryResponder responder = new DiscoveryResponder(
                "HELLO", "SERVER_IP:10.0.0.9", "SERVER_IP:10.0.0.9:port", "SERVER_IP:127.0.0.1:8069")) {
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

            activity.findViewById(R.id.bt_refresh_auto_ip).performClick();

            assertTrue(Screen.waitUntil(() -> ShadowToast.showedToast(Screen.string(R.string.auto_ip_refresh_success)), 5000));
            assertEquals("127.0.0.1", Screen.savedata().getString("autoIp", ""));
            assertEquals("8069", Screen.savedata().getString("autoPort", ""));
            assertEquals("127.0.0.1", Screen.text(activity, R.id.et_address));
            assertEquals("8069", Screen.text(activity, R.id.et_port));
        }
    }

    @Test
    public void noReplyWithinThreeSecondsToastsAndChangesNothing() {
        Screen.savedata().edit().putString("serverAddressMode", "auto_ip").putString("autoIp", "127.0.0.2")
                .putString("autoPort", "9000").commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        long start = System.currentTimeMillis();

        activity.findViewById(R.id.bt_refresh_auto_ip).performClick();

        assertTrue(Screen.waitUntil(() -> ShadowToast.showedToast(Screen.string(R.string.auto_ip_refresh_failed)), 6000));
        // The lower bound of 2900 ms shows the client waited out its timeout instead of giving up
        // early, with 100 ms leeway.
        assertTrue(System.currentTimeMillis() - start >= 2900);
        // A failed refresh keeps the earlier autoIp and autoPort.
        assertEquals("127.0.0.2", Screen.savedata().getString("autoIp", ""));
        assertEquals("9000", Screen.savedata().getString("autoPort", ""));
    }

    @Test
    public void kioskInAutoModeFindsTheServerWhenItResumes() throws Exception {
        try (PriceServer server = new PriceServer().product("1", "Pan", "1.00", 0);
             DiscoveryResponder responder = new DiscoveryResponder("SERVER_IP:127.0.0.1:" + server.port())) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            SharedPreferences savedata = Screen.savedata();

            // Discovery runs off the main thread, so the test polls until the address arrives.
            assertTrue(Screen.waitUntil(() -> "127.0.0.1".equals(savedata.getString("autoIp", "")), 5000));
            assertEquals(String.valueOf(server.port()), savedata.getString("autoPort", ""));
            // Besides autoIp, the found address is copied into Ip, and the mode stays auto_ip.
            // That is why the scan that follows reaches the responder's price server.
            assertEquals("127.0.0.1", savedata.getString("Ip", ""));
            assertEquals("auto_ip", savedata.getString("serverAddressMode", ""));
            Screen.scan(controller.get(), "1");
            assertEquals("Pan", Screen.text(controller.get(), R.id.tv_name));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void kioskOutsideAutoModeDoesNotAsk() throws Exception {
        Screen.useServer(8069);
        try (DiscoveryResponder responder = new DiscoveryResponder("SERVER_IP:127.0.0.1:9999")) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Gives discovery a second in which it could have run; autoIp must still be absent
            // afterwards.
            Screen.pass(1000);
            assertFalse(Screen.savedata().contains("autoIp"));
            controller.pause().stop().destroy();
        }
    }
}
