/*
 * Robolectric tests for ScanGunHelper's singleton. Key-down and key-up events are fed to
 * analysisKeyEvent, and the barcodes it produces are read back from its log entries under the tag
 * "ScanGunHelper". Virtual time on the main looper shows that a barcode is emitted only after 200
 * ms without a key, and that keys arriving sooner join the same barcode.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 11: the scan gun's key codes become the barcode text 200 ms after the last key. */
@RunWith(RobolectricTestRunner.class)
public class ScanGunHelperTest {

    /**
     * Each log message under this tag counts as one emitted barcode.
     */
    private static List<String> barcodes() {
        List<String> barcodes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScanGunHelper")) {
            barcodes.add(item.msg);
        }
        return barcodes;
    }

    /**
     * Every key is sent as a down event followed by an up event, as a physical key press produces.
     */
    private static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            ScanGunHelper.getInstance().analysisKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            ScanGunHelper.getInstance().analysisKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    @Test
    public void keyCodesBecomeTheBarcodeAfter200Ms() {
        press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_PERIOD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        // The second batch came 150 ms after the first and restarted the 200 ms wait, so nothing
        // has been emitted 150 ms after its last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(new ArrayList<String>(), barcodes());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 250 ms after the last key the whole run has become one barcode. Minus maps to '-',
        // period to '.', and Enter adds no character.
        assertEquals(List.of("barcode==ab1-.9"), barcodes());
    }

    @Test
    public void aShiftKeyUpperCasesOnlyTheNextKey() {
        // Worked case: shift then Y gives 'Y', shift then minus gives '_', and the 7 that follows
        // stays '7', since shift applies only to the next key.
        press(KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_SHIFT_RIGHT,
                KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_7);
        // A 300 ms gap exceeds the 200 ms wait, so Z starts a second barcode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        press(KeyEvent.KEYCODE_Z);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(List.of("barcode==xY_7", "barcode==z"), barcodes());
    }
}
