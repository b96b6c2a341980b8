package com.landador.querypriceproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives a started activity as the kiosk's user does: a scan gun that types, and real time passing. */
public final class Screen {
    private Screen() {
    }

    /** The app's own settings file. */
    public static SharedPreferences savedata() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedata", Context.MODE_PRIVATE);
    }

    /** Points the app's LAN server setting at a price server on this machine. */
    public static void useServer(int port) {
        savedata().edit().putString("serverAddressMode", "lan_ip").putString("lanIp", "127.0.0.1")
                .putString("lanPort", String.valueOf(port)).commit();
    }

    /** Types text as key events followed by Enter, as the scan gun does. */
    public static void type(Activity activity, String text) {
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent event : keys.getEvents((text + "\n").toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
    }

    /** Types a scan and waits until the app has answered it on screen, in a toast or in speech. */
    public static void scan(Activity activity, String text) {
        String before = answers(activity);
        type(activity, text);
        if (!waitUntil(() -> !answers(activity).equals(before), 15000)) {
            throw new AssertionError("no answer to the scan " + text);
        }
    }

    private static String answers(Activity activity) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return text(activity, R.id.tv_name) + '|' + text(activity, R.id.tv_code) + '|' + ShadowToast.shownToastCount()
                + '|' + (tts == null ? 0 : shadowOf(tts).getSpokenTextList().size());
    }

    public static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's string resource. */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** What was spoken last. */
    public static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** Runs the main looper in step with real time until the condition holds; false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pass(20);
        }
        return true;
    }

    /** Lets ms of real time pass, with the main looper (and its clock) running along in 20 ms steps. */
    public static void pass(long ms) {
        for (long step = 0; step < ms; step += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
