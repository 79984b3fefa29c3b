/*
 * Adds navigation-bar hiding for modes 2 and up, and then treats the navigation flag alone as the
 * hidden signal. When the system clears HIDE_NAVIGATION, the chrome is shown again. Below mode 2
 * it behaves like the low-profile parent.
 */
package com.velvalix.booksdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class IcsFullScreen extends HoneycombFullScreen {
    IcsFullScreen(Activity activity, int mode, int flags, FullScreenHelper.OnFullScreenListener l) {
        super(activity, mode, flags, l);
    }

    @Override
    protected int getVisibleUiFlags() {
        //noinspection deprecation
        return mode < 2 ? View.SYSTEM_UI_FLAG_LOW_PROFILE :
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    @Override
    protected int getHideMask() {
        //noinspection deprecation
        return mode < 2 ? View.SYSTEM_UI_FLAG_LOW_PROFILE :
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }
}
