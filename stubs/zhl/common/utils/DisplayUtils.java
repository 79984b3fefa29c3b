package zhl.common.utils;

import android.content.Context;

/**
 * Stand-in for the common library's display helper (outside code).
 */
public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
