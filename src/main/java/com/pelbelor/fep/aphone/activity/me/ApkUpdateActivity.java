/*
 * Runs the blocking apk download on a new thread and sends each result back to the main thread
 * through handler. A download that ends without an IOException hides the loading dialog and calls
 * ApkUpdateService.checkForUpdate; a failed one hides the dialog and shows a toast instead. The
 * next time button writes its flag to preferences and closes the screen.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.ResourceDownloader;

import java.io.File;
import java.io.IOException;

import zhl.common.utils.AppUtils;

/**
 * Offers a new app version: update downloads the apk to the path ApkUpdateService.checkForUpdate
 * installs from and calls it; "next time" (not offered when the update is forced) stores the choice.
 */
public class ApkUpdateActivity extends BaseActivity {
    private static final String APK_INFO = "apk_info";
    private ApkVersionInfoEntity apkInfo;

    public static void start(Context context, ApkVersionInfoEntity apkInfo) {
        // FLAG_ACTIVITY_NEW_TASK lets this screen be started from a context that is not an
        // activity.
        context.startActivity(new Intent(context, ApkUpdateActivity.class).putExtra(APK_INFO, apkInfo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_update);
        // The entity is read back from the intent as a Serializable, and onClick later uses it
        // from this field.
        apkInfo = (ApkVersionInfoEntity) getIntent().getSerializableExtra(APK_INFO);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.apk_update_version, apkInfo.version_name));
        findViewById(R.id.btn_update).setOnClickListener(this);
        findViewById(R.id.btn_next_time).setOnClickListener(this);
        // The next time button is hidden only when if_forced_upgrade is 1; any other value shows
        // it.
        findViewById(R.id.btn_next_time).setVisibility(apkInfo.if_forced_upgrade == 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_update) {
            showLoadingDialog();
            // Views may only be touched on the main thread, so both results post their dialog and
            // toast calls through handler.
            new Thread(() -> {
                try {
                    ResourceDownloader.download(apkInfo.app_url, new File(AppUtils.getStoragePath() + "/zhlasyy/apk/zhlasyy.apk"));
                    handler.post(() -> {
                        hideLoadingDialog();
                        // Runs only after the file was written to the same path that the download
                        // above used.
                        ApkUpdateService.checkForUpdate(this);
                    });
                } catch (IOException e) {
                    handler.post(() -> {
                        hideLoadingDialog();
                        showToast(getString(R.string.apk_download_failed));
                    });
                }
            }).start();
        } else if (v.getId() == R.id.btn_next_time) {
            AppPreferences.putBoolean(this, "KEY_APK_UPDATE_NEXT_TIME", true);
            finish();
        }
    }
}
