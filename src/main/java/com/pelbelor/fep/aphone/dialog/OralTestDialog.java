package com.pelbelor.fep.aphone.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelbelor.asyy.aphone.R;

/** Tells that the oral test is not open; the listener, if any, hears the OK button. */
public class OralTestDialog {
    public static AlertDialog show(Context context, boolean cancelable, DialogInterface.OnClickListener onOk) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.oral_test_closed)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, onOk)
                .create();
        dialog.show();
        return dialog;
    }
}
