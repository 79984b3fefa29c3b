/*
 * Stand-in for the file download request of the app's Volley download library, on the served
 * Volley: downloads a url into a file and delivers the File. A listener that is also a c_2 hears
 * the progress of the write.
 */
package com.android.a.a;

import com.android.a.q.c_2;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class g extends Request<File> {
    private final File file;
    private final Response.Listener<File> listener;
    private final c_2 progress;

    public g(String url, String path, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.file = new File(path);
        this.listener = listener;
        this.progress = listener instanceof c_2 ? (c_2) listener : errorListener instanceof c_2 ? (c_2) errorListener : null;
        setShouldCache(false);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int written = 0; written < data.length; ) {
                int length = Math.min(8192, data.length - written);
                out.write(data, written, length);
                written += length;
                if (progress != null) {
                    progress.a(written == data.length, written, data.length);
                }
            }
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        }
        return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }
}
