package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.FileUtil;

import d.ab;
import d.ad;
import d.d_2;
import d.e_2;
import d.f_2;
import d.y;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the URL and treats errcode 0 as success, posting a parsed BookList. Any other errcode
 * goes to onReqFailed with the server's errmsg.
 */
public class BookListRequest extends BaseRequest {

    private String url;
    private Context context;

    public BookListRequest(Context context, String url) {
        super(context);
        this.context = context;
        this.url = url;
    }

    public void execute(final ReqCallBack callback) {

        y httpClient = NetUtils.getOkHttpClient(context);
        ab request = new ab.a_2()
                .a(d_2.a)
                .a(url)
                .d();
        httpClient.a(request).a(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {
                postFailure(9999, "网络请求失败", callback);
                e.printStackTrace();
            }

            @Override
            public void onResponse(e_2 call, ad response) throws IOException {
                try {
                    String json = response.h().g();
                    JSONObject object = new JSONObject(json);
                    // Both keys are read with getString, so a body missing either one throws
                    // JSONException. That is only printed, and the callback then gets nothing.
                    String errcode = object.getString("errcode");
                    String errmsg = object.getString("errmsg");

                    // errcode arrives as a string: "0" posts the list, while "3" becomes failure
                    // code 3.
                    if(Integer.parseInt(errcode) == 0) {
                        BookList bookList = FileUtil.parseJsonString(json, BookList.class);
                        postSuccess(bookList, callback);
                    } else {
                        postFailure(Integer.parseInt(errcode), errmsg, callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
