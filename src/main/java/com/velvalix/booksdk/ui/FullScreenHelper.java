/*
 * Picks a full-screen strategy for an activity by API level and applies it on request. The
 * constructor builds one FullScreenImpl, ranging from the KitKat variant down to a window-flag
 * fallback. These impls form a chain of subclasses that override applyMode or the flag methods.
 * apply() removes any queued hideRunnable from the main-thread handler and then calls the chosen
 * impl's applyMode. Impls report chrome visibility to an optional OnFullScreenListener. Higher
 * mode values add more hiding flags. flags is a bit set: bit 1 extends the window layout in the
 * fallback, and bit 2 selects sticky immersive on KitKat.
 */
package com.velvalix.booksdk.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public final class FullScreenHelper {
    private class HideRunnable implements Runnable {
        @Override
        public void run() {
            apply();
        }
    }

    /**
     * Used below Honeycomb, where only window flags are applied. Any mode above 0 sets
     * FLAG_FULLSCREEN and reports not visible; mode 0 changes nothing.
     */
    static class FallbackFullScreen extends FullScreenImpl {
        FallbackFullScreen(Activity activity, int mode, int flags, OnFullScreenListener listener) {
            super(activity, mode, flags, listener);
            // Flags bit 1 lets the window lay out over the whole screen, with no limits.
            if ((flags & 1) != 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        @Override
        void applyMode() {
            if (mode > 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setVisible(false);
            }
        }
    }

    public interface OnFullScreenListener {
        void onVisibilityChanged(boolean visible);
    }

    private static final String TAG = FullScreenHelper.class.getSimpleName();

    private final FullScreenImpl impl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new HideRunnable();

    public FullScreenHelper(Activity activity, int mode, int flags) {
        this(activity, mode, flags, null);
    }

    public FullScreenHelper(Activity activity, int mode, int flags, OnFullScreenListener l) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            impl = new KitKatFullScreen(activity, mode, flags, l);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new JellyBeanFullScreen(activity, mode, flags, l);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            impl = new IcsFullScreen(activity, mode, flags, l);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new HoneycombFullScreen(activity, mode, flags, l);
        } else {
            impl = new FallbackFullScreen(activity, mode, flags, l);
        }
    }

    public void apply() {
        // A pending hideRunnable is removed first so it does not run after this call.
        cancelHide();
        impl.applyMode();
    }

    private void cancelHide() {
        handler.removeCallbacks(hideRunnable);
    }

    static abstract class FullScreenImpl {
        final Activity activity;
        final int mode;
        final int flags;
        /**
         * Starts true and changes only through setVisible.
         */
        boolean visible = true;
        final OnFullScreenListener listener;

        FullScreenImpl(Activity activity, int mode, int flags, OnFullScreenListener listener) {
            this.activity = activity;
            this.mode = mode;
            this.flags = flags;
            this.listener = listener;
        }

        /**
         * The listener is told on every call, even when the value is unchanged.
         */
        void setVisible(boolean visible) {
            this.visible = visible;
            if (listener != null) {
                listener.onVisibilityChanged(this.visible);
            }
        }

        abstract void applyMode();
    }
}
