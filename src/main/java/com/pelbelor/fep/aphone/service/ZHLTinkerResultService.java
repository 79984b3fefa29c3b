/*
 * Handles the outcome of a Tinker patch attempt: it logs the result, kills the patch service
 * process and stores the patch version in AppPreferences. On success the raw patch file is
 * deleted. If the running code then needs a restart, the process is killed at once when
 * BaseActivity reports the app is not in the foreground; otherwise PatchManager is told the patch
 * is installed. On failure the patch is cleaned, so a later attempt starts fresh.
 */
package com.pelbelor.fep.aphone.service;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.hotfix.PatchManager;

import java.io.File;

public class ZHLTinkerResultService extends DefaultTinkerResultService {
    private static final String TAG = "Tinker.ZHLTinkerResultService";

    @Override
    public void onPatchResult(final PatchResult result) {
        if (result == null) {
            TinkerLog.e(TAG, "ZHLTinkerResultService received null result!!!!");
            return;
        }
        TinkerLog.i(TAG, "ZHLTinkerResultService receive result: %s", result.toString());

        //first, we want to kill the recover process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());

        // The version is stored whether or not the patch succeeded.
        AppPreferences.putString(this, AppPreferences.TINKER_PACKAGE_VERSION_KEY, result.patchVersion);


        if (result.isSuccess) {
            deleteRawPatchFile(new File(result.rawPatchFilePath));

            //not like TinkerResultService, I want to restart just when I am at background!
            if (checkIfNeedKill(result)) {
                if (!BaseActivity.isForeground) {
                    killProcessIfBackground();
                } else {
                    PatchManager.onPatchInstalled();
                }
            } else {
                TinkerLog.i(TAG, "I have already install the newly patch version!");
            }
        }

        //you have fail this time, you must clean and retry
        if (!result.isSuccess) {
            Tinker.with(getApplicationContext()).cleanPatch();
        }

    }

    private void killProcessIfBackground() {
        TinkerLog.i(TAG, "app is background now, i can kill quietly");
        // Killing the app's own pid ends the process, so the patched code is used when the process
        // starts again.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
