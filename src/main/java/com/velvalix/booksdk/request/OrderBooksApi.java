/*
 * Requests the my_orderbooks path under the base URL and lets BookListRequest parse the reply as a
 * BookList for the callback.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;

public class OrderBooksApi {

    public static void fetchMyOrderBooks(Context context, final ReqCallBack callback) {

        String fullUrl = NetUtils.getBaseUrl(context) + "/api/app/my_orderbooks";
        BookListRequest request = new BookListRequest(context, fullUrl);
        request.execute(callback);
    }
}
