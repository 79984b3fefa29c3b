package com.velvalix.booksdk.callback;

/**
 * The result of an SDK request, delivered on the main thread.
 */
public interface ReqCallBack {
    void onReqSuccess(Object result);

    void onReqFailed(int errorCode, String errorMsg);
}
