/*
 * Hosts a carousel fragment in the activity's carousel container and shows or hides it through an
 * idle controller whose entry is gated by the Host. It also starts an embedded config server and
 * posts that server's callbacks to the UI thread. Those callbacks persist the new config, refresh
 * the idle delay and reload media. The public lifecycle methods forward activity events to the
 * idle controller and the server.
 */
package com.landador.querypriceproject.main;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.landador.querypriceproject.R;
import com.landador.querypriceproject.carousel.CarouselConfig;
import com.landador.querypriceproject.carousel.CarouselConfigStore;
import com.landador.querypriceproject.carousel.CarouselFragment;
import com.landador.querypriceproject.carousel.CarouselMediaStore;
import com.landador.querypriceproject.carousel.IdleController;
import com.landador.querypriceproject.carousel.NanoConfigServer;

public class CarouselCoordinator {

  public interface Host {
    boolean canEnterCarousel();

    void onCarouselShown();

    void onCarouselHidden();

    void updateConfigAddress();
  }

  private final AppCompatActivity activity;

  private final SharedPreferences preferences;

  private final NanoConfigServer configServer;

  private final IdleController idleController;

  private final CarouselFragment carouselFragment;

  private final Host host;

  public CarouselCoordinator(
      AppCompatActivity activity,
      SharedPreferences preferences,
      Host host
  ) {
    this.activity = activity;
    this.preferences = preferences;
    this.host = host;

    carouselFragment = new CarouselFragment();
    activity.getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.carousel_container, carouselFragment)
        .commit();

    CarouselMediaStore store =
        new CarouselMediaStore(activity.getExternalFilesDir(CarouselFragment.MEDIA_DIR));

    // The idle delay comes from the stored config at construction time; onAppResume re-reads it,
    // so later saved changes are picked up there too.
    idleController = new IdleController(new IdleController.Callback() {
      @Override
      public boolean canEnterIdle() {
        return host.canEnterCarousel();
      }

      @Override
      public void onEnterIdle() {
        // The container is looked up on every call and null-checked, so a missing view only skips
        // the visibility change; the host is still notified and the carousel still starts.
        View view = activity.findViewById(R.id.carousel_container);
        if (view != null) {
          view.setVisibility(View.VISIBLE);
        }
        host.onCarouselShown();
        carouselFragment.startCarousel();
      }

      @Override
      public void onExitIdle() {
        // This mirrors onEnterIdle in reverse: it stops playback first, then hides the container,
        // and tells the host last.
        carouselFragment.stopCarousel();
        View view = activity.findViewById(R.id.carousel_container);
        if (view != null) {
          view.setVisibility(View.GONE);
        }
        host.onCarouselHidden();
      }
    }, CarouselConfigStore.load(activity, preferences).getIdleDelayMs());

    configServer = new NanoConfigServer(
        activity,
        NanoConfigServer.DEFAULT_PORT,
        NanoConfigServer.DEFAULT_PATH,
        store,
        new NanoConfigServer.Listener() {
          @Override
          public void onServerStartResult(boolean isSuccess, String message) {
            // Every listener method posts its work through runOnUiThread, so host, preferences and
            // idle controller calls run on the UI thread. Here the success flag and message are
            // ignored; the host only refreshes the address.
            activity.runOnUiThread(() -> host.updateConfigAddress());
          }

          @Override
          public void onConfigChanged(CarouselConfig config) {
            activity.runOnUiThread(() -> {
              // The config is saved before the controller is updated, so a later onAppResume,
              // which reloads from preferences, applies the same delay.
              CarouselConfigStore.save(activity, preferences, config);
              idleController.setIdleDelayMs(config.getIdleDelayMs());
              idleController.applyConfigChanged();
            });
          }

          @Override
          public void onMediaChanged() {
            activity.runOnUiThread(idleController::reloadIfShowing);
          }
        }
    );

    // The server receives the currently stored config before it starts serving.
    configServer.setConfig(CarouselConfigStore.load(activity, preferences));
    configServer.startServer();
    // The address is refreshed immediately as well as in onServerStartResult, so the host shows
    // something before the start result arrives.
    host.updateConfigAddress();
  }

  public void onAppResume() {
    CarouselConfig config = CarouselConfigStore.load(activity, preferences);
    idleController.setIdleDelayMs(config.getIdleDelayMs());
    idleController.start();
  }

  public void onAppPause() {
    idleController.stop();
  }

  /**
   * This stops the server and carousel playback; the idle controller is stopped separately through
   * onAppPause.
   */
  public void onDestroy() {
    configServer.stopServer();
    carouselFragment.stopCarousel();
  }

  /**
   * Any user activity is reported to the idle controller as a scan.
   */
  public void onUserActivity() {
    idleController.onScan();
  }

  public void onDisplayModeChanged() {
    idleController.applyConfigChanged();
  }
}
