package com.pelbelor.fep.aphone.activity;

/**
 * The app's base screen: records whether one of its screens is in the foreground.
 */
public class BaseActivity extends zhl.common.base.BaseActivity {
    public static boolean isForeground = false;

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }
}
