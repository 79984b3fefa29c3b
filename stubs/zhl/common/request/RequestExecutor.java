package zhl.common.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the common library's request runner (outside code): sends the request as an HTTP
 * GET with its parameters in the query, reads the JSON answer into a Response and calls the
 * listener on the main thread.
 */
public class RequestExecutor {
    private static final OkHttpClient client = new OkHttpClient();

    public static void execute(final Request request, final RequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        HttpUrl url = request.getUrl() == null ? null : HttpUrl.parse(request.getUrl());
        if (url == null) {
            main.post(() -> listener.onFailure(request, "bad url: " + request.getUrl()));
            return;
        }
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        client.newCall(new okhttp3.Request.Builder().url(builder.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onFailure(request, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response answer) {
                try {
                    if (!answer.isSuccessful()) {
                        throw new IOException("HTTP " + answer.code());
                    }
                    final Response response = Response.parse(answer.body().string(), request.getEntityType());
                    main.post(() -> listener.onFinish(request, response));
                } catch (Exception e) {
                    main.post(() -> listener.onFailure(request, String.valueOf(e.getMessage())));
                } finally {
                    answer.close();
                }
            }
        });
    }
}
