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
    private Runnable mScanningFishedRunnable = new Runnable() {
        public void run() {
            ScanGunHelper.this.performScanSuccess();
        }
    };
    private List<Integer> keyCodeList = new ArrayList();

    private ScanGunHelper() {
    }

    public static ScanGunHelper getInstance() {
        return ScanGunHelper.SingletonHolder.instance;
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
                upFlag = keyCode == 60 || keyCode == 59;
            }

            Log.e("ScanGunHelper", "barcode==" + this.mStringBufferResult.toString());
            // Both buffers are cleared after each scan so the next scan starts empty.
            this.mStringBufferResult.setLength(0);
            this.keyCodeList.clear();
            if (this.mHandler != null) {
                this.mHandler.removeCallbacks(this.mScanningFishedRunnable);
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
            this.mHandler.removeCallbacks(this.mScanningFishedRunnable);
            this.mHandler.postDelayed(this.mScanningFishedRunnable, MESSAGE_DELAY);
        }
    }

    public static boolean isScanGunExist(KeyEvent event) {
        Log.e("ScanGunHelper", "ProductId==" + event.getDevice().getProductId() + "，VendorId==" + event.getDevice().getVendorId());
        return event.getDevice().getVendorId() == 1409 && event.getDevice().getProductId() == 262;
    }

    // Maps a key code to its character, or 0 if it has none
    private char getInputCode(int keyCode, boolean isUpCase) {
        char rst = 0;
        if (keyCode >= 29 && keyCode <= 54) {
            // Letter key codes run 29 to 54 in alphabet order; for example 31 gives 'c', or 'C'
            // when upFlag is set.
            rst = (char)((isUpCase ? 'A' : 'a') + keyCode - 29);
        } else if (keyCode >= 7 && keyCode <= 16) {
            // Digit key codes run 7 to 16; for example 10 gives '3'.
            rst = (char)('0' + keyCode - 7);
        } else {
            switch(keyCode) {
                case 56:
                    rst = '.';
                    break;
                case 69:
                    rst = (char)(isUpCase ? '_' : '-');
                    break;
                case 73:
                    rst = (char)(isUpCase ? '|' : '\\');
                    break;
                case 76:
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
