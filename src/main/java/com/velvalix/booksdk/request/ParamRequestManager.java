/*
 * Sends GET requests whose query string is built from a map of parameters, appending the given
 * path and the query to the base URL. The raw response body goes to the callback on the main
 * thread. One shared instance from getInstance holds the application context and an OkHttpClient
 * from NetUtils, while the public constructor also allows separate instances.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.RJBookManager;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.Logger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @Description: 可添加参数的请求
 */
public class ParamRequestManager extends BaseRequest {

    private Context context;
    private OkHttpClient client;
    private static volatile ParamRequestManager instance;

    public ParamRequestManager(Context context) {
        super(context);
        this.context = context;
        client = NetUtils.getOkHttpClient(context);
    }
    /**
     * Stores the application context rather than the caller's, so the shared instance does not
     * hold on to the caller's context.
     */
    public static ParamRequestManager getInstance(Context context) {

        if (instance == null) {
            synchronized (RJBookManager.class) {
                if (instance == null) {
                    instance = new ParamRequestManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 网络请求
     *
     * @param url      要请求的地址
     * @param params   参数
     * @param callBack 回调
     */
    public void requestWithParams(String url, final HashMap<String, String> params,
                                  final ReqCallBack callBack) {
        StringBuilder builder = new StringBuilder();

        try {
            int i = 0;
            // Pairs follow the HashMap's iteration order, not insertion order; only values are
            // URL-encoded, and keys are used as given.
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (i > 0) {
                    builder.append("&");
                }
                // URLEncoder uses form encoding, so the value "b c" becomes "b+c".
                builder.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
                i++;
            }

            // E.g. path "/x" with {a: "b c"} gives <base>/x?a=b+c; an empty map still leaves a
            // trailing "?".
            final String apiUrl = String.format("%s%s?%s",
                    NetUtils.getBaseUrl(context),url, builder.toString());

            Request request = new Request.Builder().url(apiUrl).build();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    postFailure(9999, "网络请求失败", callBack);
                    Logger.e("RequestManager", e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body string is posted as a success whatever the HTTP status code;
                    // parsing is left to the callback.
                    String str = response.body().string();
                    postSuccess(str, callBack);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // When this is thrown, no request is sent and the callback is never called.
            e.printStackTrace();
        }
    }
}
