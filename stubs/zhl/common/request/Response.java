package zhl.common.request;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Stand-in for the common library's response (outside code): the server answers
 * {"code": 0, "msg": "...", "data": ...}; code 0 is success and "data" is parsed into the entity
 * type the request names.
 */
public class Response {
    private static final Gson gson = new Gson();
    private final int code;
    private final String message;
    private final Object data;

    Response(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static Gson getGson() {
        return gson;
    }

    static Response parse(String json, Type entityType) {
        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
        JsonElement data = answer.get("data");
        return new Response(answer.has("code") ? answer.get("code").getAsInt() : -1,
                answer.has("msg") && !answer.get("msg").isJsonNull() ? answer.get("msg").getAsString() : "",
                data == null || data.isJsonNull() || entityType == null ? null : gson.fromJson(data, entityType));
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
