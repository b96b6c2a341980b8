/*
 * Seeds Screen.savedata() and, in one test, a shadowed WiFi network, then starts MainActivity and
 * checks which idle layout shows and what text it carries. Each test must seed before it calls
 * start(), because the assertions expect the seeded values on the first screen. tearDown closes
 * the same controller that start() stores, so every test has to call start(). Main-looper idling
 * drives the timed address retries and delivers the media broadcasts, whose paths are read back
 * from the activity's fields by reflection.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;

/** Job 1: the kiosk starts from its launcher activity into the idle screen of its style. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Runs after every test and relies on start() having run; otherwise controller is null and
        // this line throws NullPointerException.
        controller.pause().stop().destroy();
    }

    private void start() {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the returned activity is on screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void styleOneIdleShowsShopTipAndConfigAddress() throws Exception {
        Screen.savedata().edit().putString("ShopName", "Tienda Sol").putString("tip", "Bienvenidos").commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, wifi);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.50"), 24));
        shadowOf(connectivity).setLinkProperties(network, link);

        start();

        // The theme is read from the application info, so it is the one declared for the whole
        // app.
        assertEquals(R.style.Theme_QueryPriceProject, activity.getApplicationInfo().theme);
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.styleone));
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.styleone_up));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.styletwo));
        assertEquals("Tienda Sol", Screen.text(activity, R.id.tv_shop_name));
        assertEquals("Bienvenidos", Screen.text(activity, R.id.tv_tip));
        assertEquals("轮播配置: http://192.168.1.50:8899/configura", Screen.text(activity, R.id.tv_carousel_config_url));
    }

    @Test
    public void styleTwoIdleShowsTheShopNameInTheCircle() {
        // "newstyle" is stored as the string "true", not as a boolean preference.
        Screen.savedata().edit().putString("newstyle", "true").putString("ShopName", "Tienda Sol")
                .putString("color", "#FF8800").commit();

        start();

        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.styletwo));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.styleone));
        assertEquals("Tienda Sol", Screen.text(activity, R.id.styletwo_circle));
        assertEquals(Color.parseColor("#FF8800"),
                ((ColorDrawable) activity.findViewById(R.id.up).getBackground()).getColor());
    }

    @Test
    public void withoutWifiTheAddressLineRetriesThenAsksForWifi() {
        // No network is shadowed here, so there is no WiFi, and the first text is the retrying
        // message.
        start();
        assertEquals("轮播配置: 正在获取配置地址...", Screen.text(activity, R.id.tv_carousel_config_url));

        // idleFor runs every main-looper task due within 20 s of fake time, which covers the
        // retries before the line switches to asking for WiFi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals("轮播配置: 请连接 WiFi", Screen.text(activity, R.id.tv_carousel_config_url));
    }

    @Test
    public void mountedStorageRemembersItsUsbOrTfPath() {
        start();
        Context app = RuntimeEnvironment.getApplication();

        // Two mounts and one removal: the /mnt/media_rw path is expected in USBPath and the other
        // /storage path in TFPath, and the removal changes neither.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/media_rw/usb_disk")));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/other_tf")));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/usb_gone")));
        // The broadcasts are only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("/mnt/media_rw/usb_disk", ReflectionHelpers.getField(activity, "USBPath"));
        assertEquals("/storage/other_tf", ReflectionHelpers.getField(activity, "TFPath"));
    }
}
