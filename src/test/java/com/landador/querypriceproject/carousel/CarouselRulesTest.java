/*
 * Tests the rules under the carousel. It checks how CarouselConfigStore.fromJson parses config,
 * and that load prefers the saved file over the preferences copy. It also checks how
 * CarouselMediaStore cleans names, lists files and overwrites them, that BuiltInCarouselMedia
 * reseeds its image, and when IdleController enters and leaves idle on the Robolectric main
 * looper. The idle test's callback counts entries and exits, and a flag decides whether idle may
 * be entered.
 */
package com.landador.querypriceproject.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.landador.querypriceproject.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The config and media rules that the carousel and its config server rest on. */
@RunWith(RobolectricTestRunner.class)
public class CarouselRulesTest {

    @Test
    public void configKeepsOnlyTheSourceOfItsTypeAndFallsBackToDefaults() {
        // With type online_url only onlineUrl survives: items and bgMusic are emptied, and an
        // intervalMs of 0 and an idleDelayMs of -5 both fall back to the defaults.
        CarouselConfig online = CarouselConfigStore.fromJson(
                "{\"type\":\"online_url\",\"items\":[\"a.png\"],\"onlineUrl\":\"http://127.0.0.1/x.mp4\",\"bgMusic\":\"m.mp3\","
                        + "\"intervalMs\":0,\"idleDelayMs\":-5}");
        assertEquals(Collections.emptyList(), online.getItems());
        assertEquals("http://127.0.0.1/x.mp4", online.getOnlineUrl());
        assertEquals("", online.getBgMusic());
        assertEquals(CarouselConfig.DEFAULT_INTERVAL_MS, online.getIntervalMs());
        assertEquals(CarouselConfig.DEFAULT_IDLE_DELAY_MS, online.getIdleDelayMs());

        // With type image_list the items keep their given order (b before a, unsorted), bgMusic is
        // kept, and onlineUrl is emptied.
        CarouselConfig images = CarouselConfigStore.fromJson(
                "{\"type\":\"image_list\",\"items\":[\"b.png\",\"a.png\"],\"onlineUrl\":\"http://x\",\"bgMusic\":\"m.mp3\"}");
        assertEquals(Arrays.asList("b.png", "a.png"), images.getItems());
        assertEquals("", images.getOnlineUrl());
        assertEquals("m.mp3", images.getBgMusic());

        // Truncated JSON, a JSON null, whitespace only and an unknown type each give a disabled
        // IMAGE_LIST config.
        for (String broken : new String[]{"{\"type\":", "null", "  ", "{\"type\":\"slides\"}"}) {
            CarouselConfig fallback = CarouselConfigStore.fromJson(broken);
            assertFalse(fallback.isEnabled());
            assertEquals(CarouselType.IMAGE_LIST, fallback.getType());
        }
    }

    @Test
    public void theSavedFileWinsOverThePreferencesCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Screen.savedata();
        CarouselConfig saved = new CarouselConfig();
        saved.setIdleDelayMs(4000);
        // save stores 4000; the preferences copy is then overwritten with 9000, and load still
        // returns 4000, so the file is read first.
        CarouselConfigStore.save(context, prefs, saved);
        prefs.edit().putString(CarouselConfigStore.PREF_KEY, "{\"idleDelayMs\":9000}").commit();
        assertEquals(4000, CarouselConfigStore.load(context, prefs).getIdleDelayMs());

        // A corrupt file gives the defaults rather than the 9000 in preferences, and a null
        // preferences object is accepted.
        Files.write(new File(context.getFilesDir(), CarouselConfigStore.CONFIG_FILE).toPath(), "{oops".getBytes());
        assertEquals(CarouselConfig.DEFAULT_IDLE_DELAY_MS, CarouselConfigStore.load(context, prefs).getIdleDelayMs());
        assertEquals(CarouselConfig.DEFAULT_IDLE_DELAY_MS, CarouselConfigStore.load(context, null).getIdleDelayMs());
    }

    @Test
    public void mediaNamesStayInsideTheStoreAndTheBuiltInImageComesBack() throws Exception {
        // Path segments are dropped down to the last one, ".." becomes "file", spaces and ? become
        // underscores, and CJK characters and brackets are kept.
        assertEquals("passwd", CarouselMediaStore.sanitizeName("../../etc/passwd"));
        assertEquals("file", CarouselMediaStore.sanitizeName(".."));
        assertEquals("a_b_.png", CarouselMediaStore.sanitizeName("a b?.png"));
        assertEquals("促销【1】.gif", CarouselMediaStore.sanitizeName("促销【1】.gif"));
        // A name behind a backslash traversal prefix still counts as the built-in image.
        assertTrue(BuiltInCarouselMedia.isBuiltIn("..\\" + BuiltInCarouselMedia.DEFAULT_IMAGE_NAME));

        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "media");
        CarouselMediaStore store = new CarouselMediaStore(dir);
        // The second save of b.png replaces the first; a file ending in .uploading is left out of
        // list(), which is expected sorted by name despite the save order.
        store.save("b.png", new ByteArrayInputStream("one".getBytes()));
        store.save("b.png", new ByteArrayInputStream("two".getBytes()));
        Files.write(new File(dir, "c.mp4.uploading").toPath(), new byte[1]);
        store.save("a.png", new ByteArrayInputStream(new byte[1]));
        assertEquals(Arrays.asList("a.png", "b.png"), store.list());
        assertEquals("two", new String(Files.readAllBytes(store.resolve("b.png").toPath()), StandardCharsets.UTF_8));
        assertFalse(store.delete("missing.png"));

        // ensureSeeded writes the built-in image, and after a delete it writes it again with the
        // same bytes.
        BuiltInCarouselMedia.ensureSeeded(context, store);
        File builtIn = store.resolve(BuiltInCarouselMedia.DEFAULT_IMAGE_NAME);
        byte[] original = Files.readAllBytes(builtIn.toPath());
        assertTrue(builtIn.delete());
        BuiltInCarouselMedia.ensureSeeded(context, store);
        assertTrue(Arrays.equals(original, Files.readAllBytes(builtIn.toPath())));
    }

    @Test
    public void idleTimerWaitsForStartAndLeavesWhenTheCarouselMayNoLongerShow() {
        boolean[] allowed = {true};
        int[] entered = {0};
        int[] left = {0};
        // Built with an idle delay of 0.
        IdleController idle = new IdleController(new IdleController.Callback() {
            public void onEnterIdle() {
                entered[0]++;
            }

            public void onExitIdle() {
                left[0]++;
            }

            public boolean canEnterIdle() {
                return allowed[0];
            }
        }, 0);
        // Before start(), a scan and 20 s of looper time enter nothing.
        idle.onScan();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(0, entered[0]);

        // A delay of -1 still leads to one entry within 15 s once start() is called.
        idle.setIdleDelayMs(-1);
        idle.start();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(1, entered[0]);
        assertTrue(idle.isIdleShowing());

        // When canEnterIdle turns false, applyConfigChanged exits idle at once, without any looper
        // idling, and 30 s later idle has not been entered again.
        allowed[0] = false;
        idle.applyConfigChanged();
        assertEquals(1, left[0]);
        assertFalse(idle.isIdleShowing());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, entered[0]);
    }
}
