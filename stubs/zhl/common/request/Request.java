package zhl.common.request;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the common library's request (outside code): a request type number, the url it
 * goes to with its parameters, and the type of the entity its answer's "data" is parsed into.
 */
public class Request {
    private final int type;
    private final String url;
    private final Type entityType;
    private final Map<String, String> params = new LinkedHashMap<>();

    public Request(int type, String url, Type entityType) {
        this.type = type;
        this.url = url;
        this.entityType = entityType;
    }

    public Request param(String name, Object value) {
        params.put(name, String.valueOf(value));
        return this;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Type getEntityType() {
        return entityType;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
