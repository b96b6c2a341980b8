/*
 * Switches a screen between two view styles, chosen on every call by the "newstyle" preference,
 * for an idle state and a price state. In the second style, the price is shown for a fixed window
 * and a countdown then returns to idle. priceShowing is true only during that window. The listener
 * is notified after each visibility change.
 */
package com.landador.querypriceproject.main;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DisplayModeController {

  public interface Listener {
    void onIdleShown();

    void onPriceShown();
  }

  /**
   * The price window lasts 15 s; the 1000 ms tick interval only drives logging.
   */
  private static final long PRICE_DISPLAY_MS = 15000L;

  private final SharedPreferences preferences;

  private final LinearLayout styleTwo;

  private final TextView styleTwoCircle;

  private final LinearLayout styleOne;

  private final LinearLayout styleOneUp;

  private final LinearLayout styleOneDown;

  private final Listener listener;

  private CountDownTimer priceTimer;

  private boolean priceShowing = false;

  public DisplayModeController(
      SharedPreferences preferences,
      LinearLayout styleTwo,
      TextView styleTwoCircle,
      LinearLayout styleOne,
      LinearLayout styleOneUp,
      LinearLayout styleOneDown,
      Listener listener
  ) {
    this.preferences = preferences;
    this.styleTwo = styleTwo;
    this.styleTwoCircle = styleTwoCircle;
    this.styleOne = styleOne;
    this.styleOneUp = styleOneUp;
    this.styleOneDown = styleOneDown;
    this.listener = listener;
  }

  public boolean isStyleOneMode() {
    // The value is stored as a string. A missing key defaults to "false", which means style one,
    // and any value other than a case-insensitive "true" also selects style one.
    return !Boolean.parseBoolean(preferences.getString("newstyle", "false"));
  }

  public boolean isPriceShowing() {
    return priceShowing;
  }

  public void showIdle() {
    // Cancelling first stops a pending onFinish from calling showIdle again later.
    cancelPriceTimer();
    priceShowing = false;
    if (isStyleOneMode()) {
      hide(styleTwo);
      hide(styleTwoCircle);
      show(styleOne);
      show(styleOneUp);
      show(styleOneDown);
    } else {
      show(styleTwo);
      show(styleTwoCircle);
      hide(styleOne);
      hide(styleOneUp);
      hide(styleOneDown);
    }
    notifyIdleShown();
  }

  public void showPrice() {
    cancelPriceTimer();
    // In style one, the idle and price states show the same views, so no timer is started and
    // priceShowing stays false.
    if (isStyleOneMode()) {
      priceShowing = false;
      hide(styleTwo);
      hide(styleTwoCircle);
      show(styleOne);
      show(styleOneUp);
      show(styleOneDown);
      notifyPriceShown();
    } else {
      // In style two, only the outer styleOne container is shown, without its up and down parts.
      priceShowing = true;
      hide(styleTwo);
      hide(styleTwoCircle);
      show(styleOne);
      hide(styleOneUp);
      hide(styleOneDown);
      // For example, showPrice at 0 ms logs ticks, and at 15000 ms onFinish calls showIdle, which
      // clears priceShowing and fires onIdleShown. A second showPrice within the window cancels
      // the first timer and restarts the full 15 s.
      priceTimer = new CountDownTimer(PRICE_DISPLAY_MS, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          Log.d("DisplayModeController", "Time left: " + millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
          Log.d("DisplayModeController", "Countdown finished");
          showIdle();
        }
      }.start();
      notifyPriceShown();
    }
  }

  /**
   * This clears the timer and the flag without changing any visibility or notifying the listener.
   */
  public void cancel() {
    cancelPriceTimer();
    priceShowing = false;
  }

  private void cancelPriceTimer() {
    if (priceTimer != null) {
      priceTimer.cancel();
      // The field is set to null so that repeated cancels do nothing.
      priceTimer = null;
    }
  }

  private void notifyIdleShown() {
    if (listener != null) {
      listener.onIdleShown();
    }
  }

  private void notifyPriceShown() {
    if (listener != null) {
      listener.onPriceShown();
    }
  }

  /**
   * Null views are skipped, so any of the constructor's views may be absent.
   */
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
}
