/*
 * Scans one product, then records which of four layout containers are visible as a string of four
 * digits, each 1 or 0. The order is styletwo, styleone, styleone_up, styleone_down, so "0100"
 * means only styleone is showing. With newstyle set to true, the price shows for 15 s: the string
 * is still "0100" at 14 s and "1000" after 16 s. Without it, "0111" lasts through 20 s.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 4: style two shows a price for 15 s and returns to its idle screen; style one keeps its layout. */
@RunWith(RobolectricTestRunner.class)
public class DisplayModeTest {
    /**
     * A fresh server is made for each test; tearDown closes it only after the activity is
     * destroyed.
     */
    private PriceServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PriceServer().product("1", "Pan", "2.50", 0);
        Screen.useServer(server.port());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.close();
    }

    private void startAndScan() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.scan(activity, "1");
    }

    private String visible() {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.styletwo, R.id.styleone, R.id.styleone_up, R.id.styleone_down}) {
            shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
        }
        return shown.toString();
    }

    @Test
    public void styleTwoShowsThePriceFor15SecondsThenIdles() {
        Screen.savedata().edit().putString("newstyle", "true").commit();
        startAndScan();
        assertEquals("0100", visible());

        // 14 s is still inside the 15 s display time, so nothing changes yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("0100", visible());

        // Another 2 s makes 16 s, past the 15 s limit, so only the idle container is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1000", visible());
    }

    @Test
    public void styleOneKeepsItsLayoutAndThePrice() {
        startAndScan();
        assertEquals("0111", visible());

        // 20 s is well past the style-two limit, which shows that style one has no timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals("0111", visible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_have_price).getVisibility());
    }
}
