/*
 * Runs an inactivity timer on the main looper. start posts one delayed task and each onScan
 * reposts it; when the task fires, the controller enters idle mode only if the callback allows it,
 * and it reports entering and leaving through Callback. The started and idleShowing flags are
 * shared by every method: stop cancels the task and leaves idle, and applyConfigChanged reapplies
 * a new delay or a changed permission to enter idle.
 */
package com.landador.querypriceproject.carousel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 空闲计时器。
 * - onScan() 重置计时器，并在闲置时退出闲置模式
 * - 计时到：进入闲置模式（调用 onEnterIdle）
 *
 * 不持任何 View 引用；具体 UI 切换由 Callback 实现。
 * 所有方法必须在 UI 线程（Handler(getMainLooper) 的回调线程）调用。
 */
public class IdleController {

    public interface Callback {
        /** 进入闲置模式时回调；具体 UI 操作由实现方完成。 */
        void onEnterIdle();
        /** 从闲置模式退出（例如扫描一次）时回调；具体 UI 还原由实现方完成。 */
        void onExitIdle();
        /** 当前是否允许进入闲置模式。 */
        boolean canEnterIdle();
    }

    /**
     * Bound to the main looper, so idleRunnable runs on the UI thread no matter which thread built
     * this object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    private int idleDelayMs;
    private boolean started = false;
    private boolean idleShowing = false;

    /**
     * A single shared instance, so removeCallbacks can cancel the pending countdown.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            enterIdle();
        }
    };

    public IdleController(Callback callback, int idleDelayMs) {
        this.callback = callback;
        // A non-positive delay falls back to the default idle delay.
        this.idleDelayMs = idleDelayMs <= 0 ? CarouselConfig.DEFAULT_IDLE_DELAY_MS : idleDelayMs;
    }

    /**
     * Non-positive values are ignored. The pending countdown keeps its old delay until the next
     * scheduleIdle, which comes from start, onScan or applyConfigChanged.
     */
    public void setIdleDelayMs(int ms) {
        if (ms > 0) {
            this.idleDelayMs = ms;
        }
    }

    /** 开始监控，并启动计时。 */
    public void start() {
        started = true;
        Log.i("IdleController", "start() called, idleDelayMs=" + idleDelayMs);
        scheduleIdle();
    }

    /** 停止监控：取消计时，若在闲置态则退出。 */
    public void stop() {
        started = false;
        Log.i("IdleController", "stop() called");
        handler.removeCallbacks(idleRunnable);
        if (idleShowing) {
            idleShowing = false;
            callback.onExitIdle();
        }
    }

    /** 扫描事件触发：退出闲置（如果正在显示）并重置计时器。 */
    public void onScan() {
        Log.i("IdleController", "onScan() called");
        if (idleShowing) {
            idleShowing = false;
            callback.onExitIdle();
        }
        // Before start, a scan only leaves idle and does not begin a countdown. For example, with
        // a 30000 ms delay, a scan 10 s after start moves idle entry from 30 s to 40 s.
        if (started) {
            scheduleIdle();
        }
    }

    public boolean isIdleShowing() {
        return idleShowing;
    }

    /** 若当前在闲置态，重新触发一次进入以刷新素材。 */
    public void reloadIfShowing() {
        if (idleShowing) {
            callback.onEnterIdle();
        }
    }

    /**
     * 配置变更后调用：
     * - 取消已有的 idle 定时器（避免旧 delay 残留）
     * - 如果当前正在闲置态，则按新配置重新播放（若已不允许进入闲置则退出闲置）
     * - 如果已开始监控、未处于闲置且允许进入闲置，按新间隔重新倒计时
     */
    public void applyConfigChanged() {
        handler.removeCallbacks(idleRunnable);
        if (idleShowing) {
            if (callback.canEnterIdle()) {
                callback.onEnterIdle();
            } else {
                idleShowing = false;
                callback.onExitIdle();
            }
        }
        // 已开始监控、未处于闲置且允许进入闲置时，按新延迟重新倒计时
        if (started && !idleShowing && callback.canEnterIdle()) {
            scheduleIdle();
        }
    }

    private void scheduleIdle() {
        // Removing first keeps at most one task pending, so repeated scans restart the countdown
        // instead of stacking several.
        handler.removeCallbacks(idleRunnable);
        if (started) {
            Log.i("IdleController", "scheduleIdle() posting delayed task, delay=" + idleDelayMs + "ms");
            handler.postDelayed(idleRunnable, idleDelayMs);
        } else {
            Log.w("IdleController", "scheduleIdle() called but not started");
        }
    }

    private void enterIdle() {
        Log.i("IdleController", "enterIdle() called, idleShowing=" + idleShowing);
        // When entry is refused, nothing reposts the task, so idle stays off until the next start,
        // onScan or applyConfigChanged.
        if (idleShowing || !callback.canEnterIdle()) {
            Log.w("IdleController", "Cannot enter idle: idleShowing=" + idleShowing + ", callback=" + (callback != null) + ", canEnter=" + (callback != null && callback.canEnterIdle()));
            return;
        }
        idleShowing = true;
        Log.i("IdleController", "Entering idle mode, calling onEnterIdle()");
        callback.onEnterIdle();
    }
}
