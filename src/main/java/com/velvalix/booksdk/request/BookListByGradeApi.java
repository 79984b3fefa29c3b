/*
 * Builds the grade-grouped book list URL from the base URL and the given platform key and hands it
 * to a BookListRequest, which reports a parsed BookList or an error.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;

public class BookListByGradeApi {

    public static void fetchBookListByGrade(Context context, String plantform_key, final ReqCallBack callback) {
        StringBuilder sb = new StringBuilder(NetUtils.getBaseUrl(context));
        // The key is appended without URL encoding, e.g. k1 gives
        // <base>/api/extend/bookListGroupByGrade?plantform_key=k1.
        sb.append("/api/extend/bookListGroupByGrade").append("?plantform_key=").append(plantform_key);
        String fullUrl = sb.toString();
        BookListRequest request = new BookListRequest(context, fullUrl);
        request.execute(callback);
    }
}
