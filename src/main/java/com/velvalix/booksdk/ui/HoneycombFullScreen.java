/*
 * Applies low-profile system UI through the decor view and keeps the action bar and the window
 * full-screen flag in step with system UI changes. applyMode sets getVisibleUiFlags. Each reported
 * change is checked against getHideMask to choose hideChrome or showChrome. Subclasses override
 * those two methods to vary the flags while reusing this listener.
 */
package com.velvalix.booksdk.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class HoneycombFullScreen extends FullScreenHelper.FallbackFullScreen
        implements View.OnSystemUiVisibilityChangeListener {
    final View decorView;

    HoneycombFullScreen(Activity activity, int mode, int flags,
                        FullScreenHelper.OnFullScreenListener listener) {
        super(activity, mode, flags, listener);
        decorView = activity.getWindow().getDecorView();
        // Registered in this constructor, so subclasses receive the callback without registering
        // themselves.
        decorView.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    void applyMode() {
        decorView.setSystemUiVisibility(getVisibleUiFlags());
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Any bit of the mask that is present in the new visibility counts as hidden; for example,
        // LOW_PROFILE still set leads to hideChrome.
        if ((getHideMask() & visibility) != 0) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    protected void showChrome() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        // The window flag and the action bar are changed together, so the chrome state matches
        // what the system reported.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(true);
    }

    protected void hideChrome() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(false);
    }

    protected int getVisibleUiFlags() {
        //noinspection deprecation
        return View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    protected int getHideMask() {
        //noinspection deprecation
        return View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
}
