package zhl.common.request;

/**
 * Stand-in for the common library's request callback (outside code), called on the main thread:
 * onFinish with the server's answer, onFailure when no answer could be had or read.
 */
public interface RequestListener {
    void onFinish(Request request, Response response);

    void onFailure(Request request, String errorMsg);
}
