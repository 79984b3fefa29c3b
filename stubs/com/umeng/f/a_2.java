package com.umeng.f;

import android.content.Context;

import zhl.common.utils.LogUtil;

/**
 * Stand-in for the Umeng analytics event call (outside code, an analytics service: not rebuilt);
 * it only logs the event.
 */
public class a_2 {
    public static void a(Context context, String event, String key, String value) {
        LogUtil.log("analytics", event + " " + key + "=" + value);
    }
}
