/*
 * Fetches JSON from one URL with OkHttp, bypassing the HTTP cache, and reports through BaseRequest
 * on the main thread. The callback gets a parsed BookList when errcode is 0, the server's errcode
 * and errmsg otherwise, and code 9999 with a fixed message on a network or JSON failure. The API
 * helper classes create a new instance for each call and run execute once.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.FileUtil;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListRequest extends BaseRequest {

    private String url;
    private Context context;

    public BookListRequest(Context context, String url) {
        super(context);
        this.context = context;
        this.url = url;
    }

    public void execute(final ReqCallBack callback) {

        // The client comes from NetUtils for the stored context rather than from BookRepository.
        OkHttpClient httpClient = NetUtils.getOkHttpClient(context);
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(url)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(9999, "网络请求失败", callback);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read fully into a string once, because it is parsed twice: here
                    // for the status fields and below into a BookList.
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);
                    // Both keys are read with getString, so a body missing either one throws
                    // JSONException, which fails the request like a network failure.
                    String errcode = object.getString("errcode");
                    String errmsg = object.getString("errmsg");

                    // E.g. errcode "0" gives a BookList, while errcode "401" with errmsg "x" gives
                    // postFailure(401, "x").
                    if(Integer.parseInt(errcode) == 0) {
                        BookList bookList = FileUtil.parseJsonString(json, BookList.class);
                        postSuccess(bookList, callback);
                    } else {
                        postFailure(Integer.parseInt(errcode), errmsg, callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    postFailure(9999, "网络请求失败", callback);
                }
            }
        });
    }
}
