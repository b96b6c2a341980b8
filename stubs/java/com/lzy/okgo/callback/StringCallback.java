/*
 * Replacement (stubs/, see README) for OkGo's text callback: every hook runs on the main thread,
 * onStart first and onFinish last; onSuccess for a 2xx answer, onError for any other answer or a
 * failure.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class StringCallback {

    public void onStart(Request<String, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
    }

    public void onFinish() {
    }
}
