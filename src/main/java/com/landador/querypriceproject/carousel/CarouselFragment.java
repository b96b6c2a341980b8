/*
 * Shows the configured carousel in one of two forms: a cycling image slideshow with optional
 * looping music, or a looping ExoPlayer that plays local videos or one online URL. startCarousel
 * loads the config through CarouselConfigStore with the "savedata" preferences and resolves media
 * through a CarouselMediaStore rooted at the external "carousel" directory. It then picks one mode
 * by type. stopCarousel clears every callback on the shared main-thread handler and releases both
 * players; startCarousel calls it before each start, and onDestroyView calls it at teardown.
 * Playback errors and endings trigger posted restarts that do nothing if the player was replaced
 * in the meantime.
 */
package com.landador.querypriceproject.carousel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.landador.querypriceproject.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CarouselFragment extends Fragment {
    public static final String MEDIA_DIR = "carousel";

    /**
     * A single main-looper handler carries both image ticks and playback restarts, so clearing it
     * in stopCarousel cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView imageView;
    private PlayerView playerView;
    /**
     * Video or online-stream player, null when no video mode is running. Restart runnables compare
     * against this field to detect that it was replaced.
     */
    private ExoPlayer player;
    /**
     * Separate player used only for background music in image mode.
     */
    private ExoPlayer musicPlayer;
    private final List<File> imageFiles = new ArrayList<>();
    /**
     * Position in imageFiles of the image currently shown.
     */
    private int imageIndex = 0;
    private Runnable imageTick;
    private int imageIntervalMs = CarouselConfig.DEFAULT_INTERVAL_MS;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_carousel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Until this runs both views are null; show, hide and startImageList tolerate that.
        imageView = view.findViewById(R.id.iv_image);
        playerView = view.findViewById(R.id.player_view);
    }

    public void startCarousel() {
        Log.i("CarouselFragment", "startCarousel() called");

        // Without an attached context there is nothing to load, and requireContext below would
        // throw.
        if (getContext() == null) {
            Log.w("CarouselFragment", "startCarousel() - context is null, returning");
            return;
        }

        // The previous run is torn down first so that old ticks and players never overlap the new
        // one.
        stopCarousel();

        SharedPreferences prefs = requireContext().getSharedPreferences("savedata", Context.MODE_PRIVATE);
        CarouselConfig config = CarouselConfigStore.load(requireContext(), prefs);
        Log.i("CarouselFragment", "Config loaded: type=" + config.getType() +
                ", enabled=" + config.isEnabled() + ", items=" + config.getItems().size());
        CarouselMediaStore store = new CarouselMediaStore(requireContext().getExternalFilesDir(MEDIA_DIR));

        // Any other type, including IMAGE_LIST, goes to the slideshow.
        if (config.getType() == CarouselType.ONLINE_URL) {
            Log.i("CarouselFragment", "Starting ONLINE_URL mode");
            startOnline(config.getOnlineUrl());
        } else if (config.getType() == CarouselType.VIDEO_LIST) {
            Log.i("CarouselFragment", "Starting VIDEO_LIST mode");
            startVideoList(config, store);
        } else {
            Log.i("CarouselFragment", "Starting IMAGE_LIST mode");
            startImageList(config, store);
        }
    }

    public void stopCarousel() {
        // Passing null removes every pending runnable, covering both image ticks and restart
        // callbacks.
        handler.removeCallbacksAndMessages(null);
        imageTick = null;

        if (player != null) {
            player.release();
            player = null;
        }
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        // Detaching keeps the view from holding the released player.
        if (playerView != null) {
            playerView.setPlayer(null);
        }
    }

    private void startImageList(CarouselConfig config, CarouselMediaStore store) {
        show(imageView);
        hide(playerView);
        Log.i("CarouselFragment", "startImageList() - imageView=" + imageView + ", playerView=" + playerView);
        // Music starts before the image checks, so it keeps playing even when no image exists and
        // the slideshow returns early.
        startBackgroundMusic(config, store);

        imageFiles.clear();
        // Items without an existing file are dropped silently, and the rest keep their configured
        // order.
        for (String item : config.getItems()) {
            File file = store.resolve(item);
            Log.i("CarouselFragment", "Checking file: " + item + " -> exists=" + file.exists() +
                    ", path=" + file.getAbsolutePath());
            if (file.exists()) {
                imageFiles.add(file);
            }
        }

        imageIntervalMs = config.getIntervalMs();
        imageIndex = 0;
        Log.i("CarouselFragment", "Image files count: " + imageFiles.size());

        if (imageFiles.isEmpty() || imageView == null) {
            Log.w("CarouselFragment", "Cannot start image list: imageFiles.isEmpty=" + imageFiles.isEmpty() + ", imageView=" + imageView);
            return;
        }

        imageView.setAlpha(1f);

        if (!imageFiles.isEmpty()) {
            Log.i("CarouselFragment", "Loading first image: " + imageFiles.get(0).getAbsolutePath());
            Glide.with(this).load(imageFiles.get(0)).into(imageView);
        }

        // Each tick advances the index with wraparound, fades out over 400 ms, loads the next
        // file, then fades back in on success or snaps alpha to 1 on failure. With 3 files the
        // indices run 0, 1, 2, 0. With 1 file the tick runs once, reloads the same image, and is
        // not posted again.
        imageTick = new Runnable() {

            @Override
            public void run() {
                if (imageFiles.isEmpty() || imageView == null) {
                    return;
                }

                imageIndex = (imageIndex + 1) % imageFiles.size();
                final File nextFile = imageFiles.get(imageIndex);

                Log.i("CarouselFragment", "Switching to image: " + nextFile.getName());

                imageView.animate()
                        .alpha(0f)
                        .setDuration(400)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(CarouselFragment.this)
                                        .load(nextFile)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model,
                                                                        Target<Drawable> target, boolean isFirstResource) {
                                                Log.e("CarouselFragment", "Glide load failed: " + model, e);
                                                // Visibility is restored so a failed load does not
                                                // leave the view transparent after the fade-out.
                                                imageView.setAlpha(1f);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model,
                                                                           Target<Drawable> target,
                                                                           DataSource dataSource,
                                                                           boolean isFirstResource) {
                                                Log.i("CarouselFragment", "Glide loaded successfully: " + model);
                                                imageView.animate().alpha(1f).setDuration(400).start();
                                                // Returning false lets Glide still place the
                                                // drawable into the view.
                                                return false;
                                            }
                                        })
                                        .into(imageView);
                            }
                        })
                        .start();

                // The tick is posted again right after the fade starts, so the interval runs from
                // tick to tick, not from load completion.
                if (imageFiles.size() > 1) {
                    handler.postDelayed(this, imageIntervalMs);
                }
            }
        };

        // The first tick runs after imageIntervalMs, so the first image gets its full turn.
        handler.postDelayed(imageTick, imageIntervalMs);
    }

    private void startBackgroundMusic(CarouselConfig config, CarouselMediaStore store) {
        String bgMusic = config.getBgMusic();
        // A blank name means no music, and a missing file is skipped silently.
        if (bgMusic == null || bgMusic.trim().isEmpty()) {
            return;
        }

        File musicFile = store.resolve(bgMusic);
        if (!musicFile.exists()) {
            return;
        }

        musicPlayer = new ExoPlayer.Builder(requireContext()).build();
        musicPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(musicFile)));
        // The track loops until stopCarousel releases the player.
        musicPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        musicPlayer.prepare();
        musicPlayer.setPlayWhenReady(true);
    }

    private void startVideoList(CarouselConfig config, CarouselMediaStore store) {
        hide(imageView);
        show(playerView);

        try {
            player = new ExoPlayer.Builder(requireContext())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(requireContext()))
                    .build();
            playerView.setPlayer(player);
            // false selects local-list recovery, where an error skips to the next item when there
            // are several.
            attachPlaybackRecovery(false);

            boolean hasSource = false;
            for (String item : config.getItems()) {
                File file = store.resolve(item);
                if (!file.exists()) {
                    continue;
                }
                // Each existing file becomes one playlist entry, in config order.
                player.addMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
                hasSource = true;
            }

            // With no playable file, the new player is released and detached instead of being left
            // bound with an empty playlist.
            if (!hasSource) {
                stopCarousel();
                return;
            }

            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e("CarouselFragment", "Failed to start video playback", e);
            stopCarousel();
        }
    }

    private void startOnline(String url) {
        hide(imageView);
        show(playerView);

        // The player view is already shown at this point, so an empty URL leaves it visible with
        // no player attached.
        if (url == null || url.trim().isEmpty()) {
            Log.w("CarouselFragment", "Online URL is empty, skipping playback");
            return;
        }

        try {
            player = new ExoPlayer.Builder(requireContext())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(requireContext()))
                    .build();
            playerView.setPlayer(player);
            attachPlaybackRecovery(true);
            player.setMediaItem(MediaItem.fromUri(url));
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e("CarouselFragment", "Failed to start online playback", e);
            stopCarousel();
        }
    }

    private void attachPlaybackRecovery(final boolean onlineStream) {
        if (player == null) {
            return;
        }

        // Both an ended state and a player error lead to restartPlayback; only errors are flagged,
        // which adds the delay and the skip choice.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    Log.w("CarouselFragment", "Playback ended unexpectedly, restarting");
                    restartPlayback(onlineStream, false);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("CarouselFragment", "Playback error, recovering", error);
                restartPlayback(onlineStream, true);
            }
        });
    }

    private void restartPlayback(final boolean onlineStream, final boolean fromError) {
        // The player is captured when the restart is scheduled, so the posted runnable does
        // nothing if stopCarousel or a new start has replaced it.
        final ExoPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }

        // Errors wait 1000 ms before retrying, which spaces out repeated failures; endings restart
        // on the next handler turn.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != currentPlayer) {
                    return;
                }

                try {
                    // Online streams and single-item lists restart the current item. A multi-item
                    // list skips to the next item after an error and restarts the current one
                    // after an ending. Example: an error on item 2 of 3 moves playback to item 3.
                    if (onlineStream || currentPlayer.getMediaItemCount() <= 1) {
                        currentPlayer.seekToDefaultPosition();
                    } else if (fromError) {
                        currentPlayer.seekToNextMediaItem();
                    } else {
                        currentPlayer.seekToDefaultPosition();
                    }
                    // prepare is called again because ExoPlayer goes idle after an error and will
                    // not play until prepared.
                    currentPlayer.prepare();
                    currentPlayer.setPlayWhenReady(true);
                } catch (Exception e) {
                    Log.e("CarouselFragment", "Playback recovery failed", e);
                    stopCarousel();
                }
            }
        }, fromError ? 1000 : 0);
    }

    private void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Players and pending callbacks are released before the views go away, so no tick or
        // restart touches a destroyed view.
        stopCarousel();
        super.onDestroyView();
    }
}
