/*
 * Checks that MainActivity puts exactly one WebView into the `web` container and loads the shop
 * page there. The page is reloaded once after about 30 s without a second view being added.
 * Destroying the activity shuts its executor down. Both waits rest on the boolean result of
 * Screen.waitUntil with a limit in milliseconds.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: the web price panel loads its page in `web` and reloads it every 30 s. */
@RunWith(RobolectricTestRunner.class)
public class WebPanelTest {

    @Test
    public void panelLoadsThePageAndReloadsItEvery30Seconds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup web = controller.get().findViewById(R.id.web);

        // Allows up to 5000 ms for the WebView to be attached.
        assertTrue(Screen.waitUntil(() -> web.getChildCount() == 1, 5000));
        WebView webView = (WebView) web.getChildAt(0);
        assertEquals("https://price-display.example/#/pages/index/webview?shop_id=2",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // 32000 ms gives the 30 s reload period 2 s of slack, and the test expects exactly one
        // reload by then.
        assertTrue(Screen.waitUntil(() -> shadowOf(webView).getReloadInvocations() == 1, 32000));
        assertEquals(1, web.getChildCount());
        controller.pause().stop().destroy();
        // Reads the activity's executor field directly, and after destroy it is expected to be
        // shut down.
        assertTrue(controller.get().executor.isShutdown());
    }
}
