package zhl.common.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the common library's request factory (outside code): the app registers a creator
 * for each of its request type numbers, and create(type, params...) builds that request.
 */
public class RequestFactory {
    public interface Creator {
        Request create(Object... params);
    }

    private static final Map<Integer, Creator> creators = new HashMap<>();

    public static void register(int type, Creator creator) {
        creators.put(type, creator);
    }

    public static Request create(int type, Object... params) {
        Creator creator = creators.get(type);
        if (creator == null) {
            throw new IllegalArgumentException("no request type " + type);
        }
        return creator.create(params);
    }
}
