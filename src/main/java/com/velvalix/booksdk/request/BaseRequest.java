/*
 * Gives request classes a Handler bound to the main looper of the context passed in. postSuccess
 * and postFailure wrap a ReqCallBack call in a Runnable on that handler. Subclasses can therefore
 * call them from OkHttp worker threads and still have the callback run on the main thread.
 */
package com.velvalix.booksdk.request;

import android.content.Context;
import android.os.Handler;

import com.velvalix.booksdk.callback.ReqCallBack;

/**
 * 在主线程回调请求结果
 */
public abstract class BaseRequest<T> {

    public Handler handler;

    public BaseRequest(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public <T> void postSuccess(final T object, final ReqCallBack callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReqSuccess(object);
            }
        });
    }

    public void postFailure(final int code, final String errmsg, final ReqCallBack callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReqFailed(code, errmsg);
            }
        });
    }
}
