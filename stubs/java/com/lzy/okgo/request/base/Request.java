/*
 * Replacement (stubs/, see README) for OkGo's request: a GET handed on to OkHttp, its answer handed
 * to the callback on the main thread.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

public class Request<T, R extends Request> {
    private final String url;
    private Object tag;

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /**
     * Calls onStart at once, then, once the answer is in, onSuccess with the body text (2xx) or
     * onError with the body text and OkHttp's response (any other status) or with the failure, then
     * onFinish.
     */
    @SuppressWarnings("unchecked")
    public void execute(StringCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.onStart((Request<String, ? extends Request>) this);
        okhttp3.Request request;
        try {
            request = new okhttp3.Request.Builder().url(url).tag(tag).get().build();
        } catch (IllegalArgumentException e) {
            mainHandler.post(() -> finish(callback, false, new Response<>(null, e, null)));
            return;
        }
        OkGo.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> finish(callback, false, new Response<>(null, e, null)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) {
                String body;
                try (okhttp3.Response closing = rawResponse) {
                    body = closing.body() == null ? null : closing.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                mainHandler.post(() -> finish(callback, rawResponse.isSuccessful(), new Response<>(body, null, rawResponse)));
            }
        });
    }

    private static void finish(StringCallback callback, boolean success, Response<String> response) {
        if (success) {
            callback.onSuccess(response);
        } else {
            callback.onError(response);
        }
        callback.onFinish();
    }
}
