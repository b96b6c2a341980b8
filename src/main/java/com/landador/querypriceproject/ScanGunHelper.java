package com.landador.querypriceproject;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class ScanGunHelper {
    private static final long MESSAGE_DELAY = 200L;
    private StringBuffer mStringBufferResult = new StringBuffer();
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance(), so
     * that thread needs a Looper.
     */
    private Handler mHandler = new Handler();
    private Runnable mScanningFinishedRunnable = new Runnable() {
        public void run() {
            performScanSuccess();
        }
    };
    private List<Integer> keyCodeList = new ArrayList<>();

    private ScanGunHelper() {
    }

    public static ScanGunHelper getInstance() {
        return SingletonHolder.instance;
    }

    private void performScanSuccess() {
        try {
            // A shift key (left or right) switches the next key to upper case
            boolean upFlag = false;

            for (Integer keyCode : this.keyCodeList) {
                char c = this.getInputCode(keyCode, upFlag);
                if (c != 0) {
                    this.mStringBufferResult.append(c);
                }
                upFlag = keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT;
            }

            Log.e("ScanGunHelper", "barcode==" + this.mStringBufferResult.toString());
            // Both buffers are cleared after each scan so the next scan starts empty.
            this.mStringBufferResult.setLength(0);
            this.keyCodeList.clear();
            if (this.mHandler != null) {
                this.mHandler.removeCallbacks(this.mScanningFinishedRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void analysisKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Each key press restarts the wait: the scan ends MESSAGE_DELAY after the last key
            this.keyCodeList.add(keyCode);
            this.mHandler.removeCallbacks(this.mScanningFinishedRunnable);
            this.mHandler.postDelayed(this.mScanningFinishedRunnable, MESSAGE_DELAY);
        }
    }

    public static boolean isScanGunExist(KeyEvent event) {
        Log.e("ScanGunHelper", "ProductId==" + event.getDevice().getProductId() + "，VendorId==" + event.getDevice().getVendorId());
        return event.getDevice().getVendorId() == 1409 && event.getDevice().getProductId() == 262;
    }

    // Maps a key code to its character, or 0 if it has none
    private char getInputCode(int keyCode, boolean isUpCase) {
        char rst = 0;
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Letter key codes run KEYCODE_A to KEYCODE_Z in alphabet order; for example KEYCODE_C
            // gives 'c', or 'C' when upFlag is set.
            rst = (char)((isUpCase ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A);
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digit key codes run KEYCODE_0 to KEYCODE_9; for example KEYCODE_3 gives '3'.
            rst = (char)('0' + keyCode - KeyEvent.KEYCODE_0);
        } else {
            switch(keyCode) {
                case KeyEvent.KEYCODE_PERIOD:
                    rst = '.';
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    rst = isUpCase ? '_' : '-';
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    rst = isUpCase ? '|' : '\\';
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    rst = '/';
            }
        }

        return rst;
    }

    /**
     * The instance is created on the first getInstance() call, and JVM class initialization makes
     * it happen only once.
     */
    private static class SingletonHolder {
        private static final ScanGunHelper instance = new ScanGunHelper();

        private SingletonHolder() {
        }
    }
}
