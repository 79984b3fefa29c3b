/*
 * Fades views in and out with each view's own property animator.
 */
package com.velvalix.booksdk.ui;

import android.view.View;

/**
 * Shows and hides the screen's panels with a fade.
 */
public class ViewAnimator {
    public static void show(View view) {
        showAnimated(view, 200);
    }

    public static void showAnimated(View view, long duration) {
        // Cancelling first stops a pending hide from hiding the view again, since its end action
        // runs only on a normal end.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).start();
    }

    public static void hideAnimated(final View view, long duration) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                // Alpha is restored so the hidden view is fully opaque when next made visible.
                view.setAlpha(1f);
            }
        }).start();
    }
}
