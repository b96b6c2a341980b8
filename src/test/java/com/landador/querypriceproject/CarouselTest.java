/*
 * Runs MainActivity under Robolectric with carousel settings saved through CarouselConfigStore,
 * then moves the main looper's clock forward to check when the carousel container covers the idle
 * screen, which view it uses (image or player) and which listed items it keeps. Each test must
 * call start(), because tearDown destroys the controller that start() creates. The image test
 * reads the "CarouselFragment" log tag through ShadowLog to learn which files were loaded and in
 * what order.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.landador.querypriceproject.carousel.BuiltInCarouselMedia;
import com.landador.querypriceproject.carousel.CarouselConfig;
import com.landador.querypriceproject.carousel.CarouselConfigStore;
import com.landador.querypriceproject.carousel.CarouselType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: after the idle delay the carousel covers the idle screen; a key leaves it. */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
    /**
     * Set only by start(); tearDown calls methods on it, so a test that skips start() fails there
     * with a NullPointerException.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Overwrites any file of the same name in the app's external "carousel" folder. It returns the
     * file so tests can compare its absolute path or its Uri.
     */
    private static File media(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("carousel"), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Items are plain file names. With idleDelayMs 2000, the carousel is due 2 s after the screen
     * goes idle, and with intervalMs 1000 it is due to switch items each second.
     */
    private static void configure(CarouselType type, String onlineUrl, String... items) {
        CarouselConfig config = new CarouselConfig();
        config.setEnabled(true);
        config.setType(type);
        config.setItems(Arrays.asList(items));
        config.setOnlineUrl(onlineUrl);
        config.setIntervalMs(1000);
        config.setIdleDelayMs(2000);
        Context app = RuntimeEnvironment.getApplication();
        CarouselConfigStore.save(app, Screen.savedata(), config);
    }

    private void start() {
        // setup() runs create, start and resume, so the activity reads whatever configure() stored
        // before this call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Advances the looper's virtual clock and runs each task that falls due, so no real time
     * passes.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Keeps only messages that start with prefix, with the prefix removed: with "Loading first
     * image: ", the message "Loading first image: /x/b.gif" gives "/x/b.gif".
     */
    private static List<String> carouselLog(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CarouselFragment")) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg.substring(prefix.length()));
            }
        }
        return lines;
    }

    @Test
    public void imageListShowsTheExistingItemsInOrderUntilAKeyIsPressed() throws Exception {
        start();
        // The test starts first so it can copy the built-in image's bytes into two valid GIF
        // files.
        byte[] image = Files.readAllBytes(new File(activity.getExternalFilesDir("carousel"),
                BuiltInCarouselMedia.DEFAULT_IMAGE_NAME).toPath());
        File second = media("b.gif", image);
        File first = media("a.gif", image);
        configure(CarouselType.IMAGE_LIST, "", "b.gif", "missing.gif", "a.gif");
        // The config is saved after the activity is already running, so a pause and resume gives
        // the activity a resume with the new config in place.
        controller.pause().resume();

        // With a 2000 ms idle delay, the carousel is still hidden after 1 s and shown after 2 s.
        idle(1);
        assertEquals(View.GONE, Screen.visibility(activity, R.id.carousel_container));
        idle(1);
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.carousel_container));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.tv_carousel_config_url));
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.iv_image));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.player_view));
        idle(1);
        // The drawable may be set later than the view change, so the test polls for up to 5000 ms.
        assertTrue(Screen.waitUntil(() -> ((ImageView) activity.findViewById(R.id.iv_image)).getDrawable() != null, 5000));
        // From the list b.gif, missing.gif, a.gif, the first image loaded is b.gif. The absent
        // file is then skipped, so the next switch goes to a.gif.
        assertEquals(Arrays.asList(second.getAbsolutePath()), carouselLog("Loading first image: "));
        assertEquals("a.gif", carouselLog("Switching to image: ").get(0));

        // Any key press dismisses the carousel and brings back the idle screen's config URL text.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.carousel_container));
        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.tv_carousel_config_url));
    }

    @Test
    public void videoListPlaysTheExistingFilesInAPlayerView() throws Exception {
        // The clip's bytes are never decoded here; the test needs the file to exist on disk.
        File clip = media("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The files are written and the config saved before start(), so no pause and resume is
        // needed. Only clip.mp4 exists, which is why the player is expected to hold exactly one
        // item.
        configure(CarouselType.VIDEO_LIST, "", "missing.mp4", "clip.mp4");
        start();
        idle(2);

        assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.player_view));
        assertEquals(View.GONE, Screen.visibility(activity, R.id.iv_image));
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertNotNull(player);
        assertEquals(1, player.getMediaItemCount());
        assertEquals(Uri.fromFile(clip), player.getMediaItemAt(0).localConfiguration.uri);
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
    }

    @Test
    public void onlineUrlStreamsThroughThePlayer() {
        configure(CarouselType.ONLINE_URL, "http://127.0.0.1:9/live.mp4");
        start();
        idle(2);

        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.parse("http://127.0.0.1:9/live.mp4"), player.getCurrentMediaItem().localConfiguration.uri);
    }

    /**
     * Style two keeps a price on screen for 15 s (see DisplayModeTest). At 10 s the carousel is
     * still away. By 20 s, that is 15 s plus the 2 s idle delay with time to spare, it must be
     * showing.
     */
    @Test
    public void aShowingPriceOrADisabledCarouselKeepsItAway() throws Exception {
        try (PriceServer server = new PriceServer().product("1", "Pan", "1.00", 0)) {
            Screen.useServer(server.port());
            Screen.savedata().edit().putString("newstyle", "true").commit();
            configure(CarouselType.IMAGE_LIST, "", BuiltInCarouselMedia.DEFAULT_IMAGE_NAME);
            start();
            Screen.scan(activity, "1");

            idle(10);
            assertEquals(View.GONE, Screen.visibility(activity, R.id.carousel_container));
            idle(10);
            assertEquals(View.VISIBLE, Screen.visibility(activity, R.id.carousel_container));

            // After the config is switched off and saved, the key press leaves the carousel. The
            // test then checks that 30 s of idleness do not bring it back.
            CarouselConfig off = CarouselConfigStore.load(activity, Screen.savedata());
            off.setEnabled(false);
            CarouselConfigStore.save(activity, Screen.savedata(), off);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            idle(30);
            assertEquals(View.GONE, Screen.visibility(activity, R.id.carousel_container));
        }
    }
}
