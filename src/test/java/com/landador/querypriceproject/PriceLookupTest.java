/*
 * Robolectric tests for the price lookup. Each test starts a local PriceServer and points the
 * app's LAN server setting at its port, then stores any extra settings in savedata before calling
 * start(), because the activity is built only there. Each scan is typed as key events, and
 * Screen.scan waits in real time until the name, code, toasts or speech change. The tests cover
 * the price, discount and removeZero display, speech for each currency, unknown products, and
 * server failures such as a refused connection and a timeout.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;

/** Job 2: a scan asks the shop server on 127.0.0.1 for the price, shows it and speaks it. */
@RunWith(RobolectricTestRunner.class)
public class PriceLookupTest {
    private PriceServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PriceServer();
        // Runs before any activity exists, so the first lookup already goes to this server's port.
        Screen.useServer(server.port());
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server closes, so requests still pending end while
        // the server is up.
        controller.pause().stop().destroy();
        server.close();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void scanShowsAndSpeaksThePrice() {
        server.product("8412460600119", "Leche entera", "12.50", 0);
        start();

        // Screen.scan throws an AssertionError if nothing changes on screen, in a toast or in
        // speech within 15 s.
        Screen.scan(activity, "8412460600119");

        assertEquals("Leche entera", Screen.text(activity, R.id.tv_name));
        assertEquals("€ 12.50", Screen.text(activity, R.id.tv_price));
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.ll_have_price));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.ll_not_have_price));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.ll_new_price));
        // The spoken form of € 12.50 is "€12 con 50": the whole part and the cents are joined by
        // "con".
        assertEquals("€12 con 50", Screen.spoken());
    }

    @Test
    public void tapOnTheScanIconLooksUpItsCode() {
        server.product("8412460600119", "Leche entera", "12.50", 0);
        start();

        activity.findViewById(R.id.array).performClick();
        // The click does not go through Screen.scan, so the test waits itself, for up to 15 s,
        // until a product name appears.
        Screen.waitUntil(() -> !Screen.text(activity, R.id.tv_name).isEmpty(), 15000);

        assertEquals("Leche entera", Screen.text(activity, R.id.tv_name));
    }

    @Test
    public void serverDiscountShowsTheNewPriceInRedBesideTheStruckOldOne() {
        // Worked example: Pan at 10.00 with a 10 % discount shows 9.00 in red, and 10.00 struck
        // through as the old price.
        server.product("1", "Pan", "10.00", 10).product("2", "Sal", "3.00", 0);
        start();

        Screen.scan(activity, "1");
        TextView price = activity.findViewById(R.id.tv_price);
        TextView oldPrice = activity.findViewById(R.id.tv_discount_price);
        assertEquals("€ 9.00", price.getText().toString());
        assertEquals(Color.RED, price.getCurrentTextColor());
        // The expected discount label ends with four spaces, which are part of the text set on
        // tv_discount.
        assertEquals("10% Dto.    ", Screen.text(activity, R.id.tv_discount));
        assertEquals("€ 10.00", oldPrice.getText().toString());
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.ll_new_price));

        // the next, undiscounted product shows a plain black price again
        Screen.scan(activity, "2");
        assertEquals("€ 3.00", price.getText().toString());
        assertEquals(Color.BLACK, price.getCurrentTextColor());
        assertEquals(View.GONE, Screen.visibility(activity, R.id.ll_new_price));
    }

    @Test
    public void removeZeroDropsOnlyZeroDecimals() {
        // "pricedisplay" is stored as the string "true", not a boolean, and this turns on the
        // dropping of zero decimals.
        Screen.savedata().edit().putString("pricedisplay", "true").commit();
        server.product("1", "Pan", "10.00", 0).product("2", "Sal", "12.50", 0)
                .product("3", "Vino", "10.00", 10).product("4", "Queso", "9.00", 10);
        start();

        Screen.scan(activity, "1");
        // 10.00 loses its ".00", while 12.50 at the next scan keeps both decimals because they are
        // not all zeros.
        assertEquals("€ 10", Screen.text(activity, R.id.tv_price));
        Screen.scan(activity, "2");
        assertEquals("€ 12.50", Screen.text(activity, R.id.tv_price));
        Screen.scan(activity, "3");
        // 10.00 less 10 % is 9.00, shown as "€ 9". Queso at 9.00 less 10 % is 8.10, whose decimals
        // stay.
        assertEquals("€ 9", Screen.text(activity, R.id.tv_price));
        Screen.scan(activity, "4");
        assertEquals("€ 8.10", Screen.text(activity, R.id.tv_price));

        // a comma-decimal locale formats 10,00, whose zero decimals go too
        Locale locale = Locale.getDefault();
        // With the Spanish locale the price is formatted as 10,00, and the assertion shows the
        // comma form loses its zero decimals too. The finally block restores the old locale so
        // later tests are not affected.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            Screen.scan(activity, "1");
            assertEquals("€ 10", Screen.text(activity, R.id.tv_price));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void quantityDiscountFromTheSettingsShowsBesideThePrice() {
        // Worked example: threshold 3 and 10 % on a price of 12.50 gives 12.50 × 0.9 = 11.25 per
        // unit, shown as "3 piezas: €11.25u/c".
        Screen.savedata().edit().putBoolean("discountEnabled", true).putInt("discountQuantityThreshold", 3)
                .putInt("discountPercentage", 10).commit();
        server.product("1", "Agua", "12.50", 0);
        start();

        Screen.scan(activity, "1");

        TextView offer = activity.findViewById(R.id.tv_discount_price);
        assertEquals("€ 12.50", Screen.text(activity, R.id.tv_price));
        assertEquals("3 piezas: €11.25u/c", offer.getText().toString());
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.ll_new_price));
        // The quantity offer shares tv_discount_price with the struck old price, yet it must carry
        // no strike-through flag.
        assertEquals(0, offer.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void spokenPriceNamesItsCurrencyAndSoundOffSpeaksNothing() {
        server.product("1", "Pan", "12.50", 0);
        start();
        // Each pair holds a unit symbol and the speech expected for 12.50 with that unit. The
        // currency word follows the amount here, unlike the leading "€" of the euro case.
        for (String[] unitAndSpeech : new String[][]{{"$", "12 con 50 pesos"}, {"R$", "12 con 50 reales"}, {"¥", "12 con 50 yuanes"}}) {
            Screen.savedata().edit().putString("unit", unitAndSpeech[0]).commit();
            // The activity goes through pause and resume after each settings change, before the
            // next scan, so it runs with the changed unit.
            controller.pause().resume();
            Screen.scan(activity, "1");
            assertEquals(unitAndSpeech[1], Screen.spoken());
        }

        Screen.savedata().edit().putString("sound", "false").commit();
        controller.pause().resume();
        int shown = ShadowToast.shownToastCount();
        // Product "2" is not on the server, so the test waits for the not-found view. The last
        // spoken text stays the yuanes one, and exactly one more toast appears, which shows sound
        // off speaks nothing.
        Screen.type(activity, "2");
        Screen.waitUntil(() -> activity.findViewById(R.id.ll_not_have_price).getVisibility() == View.VISIBLE, 15000);
        assertEquals("12 con 50 yuanes", Screen.spoken());
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void unknownProductShowsItsCodeAndSpeaksNoExiste() {
        // answer() sets a raw HTTP status and body for a code. Code "1" fails with a message, and
        // code "2" succeeds without data.
        server.answer("1", 200, "{\"success\":false,\"code\":\"404\",\"msg\":\"Artículo no existe\"}")
                .answer("2", 200, "{\"success\":true}");
        start();

        Screen.scan(activity, "1");
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.ll_not_have_price));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.ll_have_price));
        assertEquals("1", Screen.text(activity, R.id.tv_code));
        // The test expects an unknown product both to be spoken as "no existe" and to toast the
        // server's msg field.
        assertEquals("no existe", Screen.spoken());
        assertEquals("Artículo no existe", ShadowToast.getTextOfLatestToast());

        // success without data
        Screen.scan(activity, "2");
        assertEquals("2", Screen.text(activity, R.id.tv_code));

        // HTTP 404 with the server's JSON message
        Screen.scan(activity, "3");
        assertEquals("3", Screen.text(activity, R.id.tv_code));
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.ll_not_have_price));
        assertEquals("Producto no encontrado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverMessageRefusalAndTimeoutEachToast() throws Exception {
        // A failure with a "message" field instead of "msg" toasts it and shows neither the price
        // view nor the not-found view.
        server.answer("1", 200, "{\"success\":false,\"message\":\"Servidor ocupado\"}");
        start();

        Screen.scan(activity, "1");
        assertEquals("Servidor ocupado", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, Screen.visibility(activity, R.id.ll_have_price));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.ll_not_have_price));

        // With the server closed, the connection is refused, and the request fails with a toast.
        server.close();
        Screen.scan(activity, "2");
        assertEquals("网络请求失败", ShadowToast.getTextOfLatestToast());

        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Screen.useServer(silent.getLocalPort());
            controller.pause().resume();
            Screen.scan(activity, "3");
        }
        assertEquals("请求超时，请检查网络连接", ShadowToast.getTextOfLatestToast());
        // A timeout must not show the scanned code as an unknown product.
        assertFalse(Screen.text(activity, R.id.tv_code).equals("3"));
    }
}
