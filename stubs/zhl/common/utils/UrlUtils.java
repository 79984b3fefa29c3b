package zhl.common.utils;

/**
 * Stand-in for the common library's url helper (outside code): the file name a url is saved
 * under, its last path segment without the query.
 */
public class UrlUtils {
    public static String toFileName(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
