/*
 * Robolectric tests for the password dialog in front of the settings screen. Each test gets a
 * freshly set-up MainActivity, which tearDown pauses, stops and destroys. The tests tap a settings
 * area, type into the dialog and idle the main looper so posted work runs before any assertion.
 * They cover three cases: the right password starts SettingActivity, which shows the build serial;
 * a wrong or empty password only toasts; and the dialog dismisses itself on a 15 second timer that
 * restarts on every opening.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 5: the settings open behind the password dialog. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Taps the settings area and returns the password dialog it opened. */
    private Dialog openDialog(int settingArea) {
        activity.findViewById(settingArea).performClick();
        // The click's effects may be posted rather than run at once, so the looper is idled before
        // the newest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void enter(Dialog dialog, String password) {
        // find returns the first match in depth-first order, so this relies on the dialog's first
        // EditText being the password field and its first Button being the confirm button.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: the view itself if it has the type, else the first match among its
     * children in child order, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rightPasswordOpensTheSettingsWithTheDeviceSerial() {
        // The serial is set before the dialog opens so that the SettingActivity started later can
        // read it and show it in tv_sn.
        ShadowBuild.setSerial("KIOSK-0042");
        Dialog dialog = openDialog(R.id.ll_setting);
        assertEquals("输入密码", shadowOf(dialog).getTitle().toString());

        enter(dialog, "1688");

        // getNextStartedActivity removes the intent it returns, so this one is then used to build
        // the started SettingActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        assertEquals("KIOSK-0042", Screen.text(settings, R.id.tv_sn));
    }

    @Test
    public void wrongOrEmptyPasswordToastsAndOpensNothing() {
        // The second settings area, ll_setting2, is checked to lead to the same dialog and the
        // same refusal.
        enter(openDialog(R.id.ll_setting2), "1234");
        assertEquals("请输入正确的密码", ShadowToast.getTextOfLatestToast());

        // Without the reset, the toast left from the first entry would already carry the expected
        // text, so the next assertion could not tell whether the empty entry toasted.
        ShadowToast.reset();
        enter(openDialog(R.id.ll_setting), "");
        assertEquals("请输入正确的密码", ShadowToast.getTextOfLatestToast());
        // Null here means that neither refused entry started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialogClosesItselfAfter15SecondsEachTimeItOpens() {
        Dialog first = openDialog(R.id.ll_setting);
        // After 14 s the dialog is still open and after 16 s it is closed, so the timeout falls
        // between these two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(first.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(first.isShowing());

        // after a successful entry, the next opening gets its full 15 s again
        enter(openDialog(R.id.ll_setting), "1688");
        // Waiting 20 s lets any timer left from the earlier opening run out. The next dialog must
        // then stay open at 5 s and be gone at 16 s, which shows its timer started fresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Dialog again = openDialog(R.id.ll_setting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(again.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(again.isShowing());
    }
}
