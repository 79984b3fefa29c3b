/*
 * Adds immersive mode on KitKat and later. Only mode 3 adds an immersive flag, the sticky one when
 * flags bit 2 is set, on top of all the JellyBean flags.
 */
package com.velvalix.booksdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatFullScreen extends JellyBeanFullScreen {
    KitKatFullScreen(Activity activity, int mode, int flags,
                     FullScreenHelper.OnFullScreenListener l) {
        super(activity, mode, flags, l);
    }

    @Override
    protected int getVisibleUiFlags() {
        int flg = super.getVisibleUiFlags();
        // Modes 0 to 2 return the parent's flags unchanged.
        if (mode == 3) {
            //noinspection deprecation
            flg |= (flags & 2) != 0 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
                    View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        return flg;
    }
}
