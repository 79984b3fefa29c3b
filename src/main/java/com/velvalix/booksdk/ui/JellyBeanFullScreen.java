/*
 * Builds on the ICS flags, adding layout and status-bar flags from mode 1 and layout behind the
 * navigation bar from mode 2. Status-bar hiding is left to those flags, and the window
 * FLAG_FULLSCREEN is not used.
 */
package com.velvalix.booksdk.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class JellyBeanFullScreen extends IcsFullScreen {
    JellyBeanFullScreen(Activity activity, int mode, int flags,
                        FullScreenHelper.OnFullScreenListener l) {
        super(activity, mode, flags, l);
    }

    @Override
    protected int getVisibleUiFlags() {
        int flg = super.getVisibleUiFlags();
        // For example, mode 2 gives LOW_PROFILE, HIDE_NAVIGATION, LAYOUT_STABLE,
        // LAYOUT_FULLSCREEN, FULLSCREEN and LAYOUT_HIDE_NAVIGATION.
        if (mode >= 1) {
            //noinspection deprecation
            flg |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (mode >= 2) {
                flg |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
        }
        return flg;
    }

    @Override
    protected void showChrome() {
        // The action bar is toggled only in mode 0; in higher modes only the visibility state and
        // the listener change.
        if (mode == 0) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
        setVisible(true);
    }

    @Override
    protected void hideChrome() {
        if (mode == 0) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        setVisible(false);
    }
}
