/*
 * Replacement (stubs/, see README) for the OkGo HTTP library, which no registry serves: only the
 * GET that MainActivity makes, handed on to OkHttp.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkGo {
    /** One client for every request; a call that connects or reads longer than this fails. */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private OkGo() {
    }

    public static <T> Request<T, ?> get(String url) {
        return new Request<>(url);
    }
}
