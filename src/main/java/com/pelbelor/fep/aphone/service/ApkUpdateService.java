/*
 * Polls for a newer app version in the background and, when one is found, opens ApkUpdateActivity
 * with the fetched version info. Each onStart spawns a thread that compares the current epoch
 * second with the last stored request time. Once more than checkIntervalSeconds have passed, it
 * requests version info and asks PatchManager to check for a patch. The response is kept in the
 * static apkInfo, which the static checkForUpdate shares: it installs the downloaded APK and
 * cancels the polling alarm when the upgrade is forced. The update-available flag and the request
 * time are persisted in AppPreferences.
 */
package com.pelbelor.fep.aphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.activity.me.ApkUpdateActivity;
import com.pelbelor.fep.aphone.api.request.ApkVersionRequest;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.util.ServiceAlarms;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.hotfix.PatchManager;

import zhl.common.request.RequestFactory;
import zhl.common.request.RequestExecutor;
import zhl.common.request.Request;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;
import zhl.common.utils.LogUtil;
import zhl.common.utils.AppUtils;

public class ApkUpdateService extends Service {

    private Context context;

    //版本信息实体
    private static ApkVersionInfoEntity apkInfo = null;
    //检查更新的间隔（秒）
    public static int checkIntervalSeconds = 1 * 3600;
    //是否存在新版本
    private boolean updateAvailable = false;

    public static void checkForUpdate(BaseActivity context) {
        // apkInfo is only set by a successful version response in this process, so forced stays
        // false until one has arrived.
        boolean forced = apkInfo != null && apkInfo.if_forced_upgrade == 1;
        if (forced) {//若是强制更新则取消轮询服务
            ServiceAlarms.cancelService(context, ApkUpdateService.class);
        }

        // Clearing the stored flag makes later reads of KEY_IS_APK_UPDATE report no pending update
        // until the next version check sets it again.
        AppPreferences.putBoolean(context, "KEY_IS_APK_UPDATE", false);
        AppUtils.installApk(AppUtils.getStoragePath() + "/zhlasyy/apk/zhlasyy.apk", context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        context = this;
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.logWithTag("hd_service", "------ApkUpdateService 轮询服务启动------");
        super.onStart(intent, startId);
        new Thread(new Runnable() {

            @Override
            public void run() {
                int last = AppPreferences.getInt(ApkUpdateService.this, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 0);
                // Example: with last stored at 1000 and the default interval, a check runs only
                // once the clock passes 4600. A missing key reads as 0, so the first start always
                // checks.
                if (currentTimeSeconds() - last > checkIntervalSeconds) {
                    requestVersionInfo();
                    // The patch check shares the same interval gate as the version request.
                    PatchManager.checkPatch(getApplicationContext());
                }
            }
        }).start();
    }


    public int currentTimeSeconds() {
        // Dividing milliseconds by 1000 and casting to int gives whole epoch seconds, the same
        // unit stored under LAST_APK_UPDATE_REQUEST_KEY.
        return (int) (System.currentTimeMillis() / 1000);
    }

    private void requestVersionInfo() {
        updateAvailable = false;

        RequestExecutor.execute(RequestFactory.create(ApkVersionRequest.TYPE), new RequestListener() {

            @Override
            public void onFinish(Request request,
                                 Response response) {

                if (response.isSuccess()) {
                    apkInfo = (ApkVersionInfoEntity) response.getData();

                    int localVersionCode = AppUtils.getVersionCode(context);

                    // A missing entity or download URL counts as no update. Otherwise an update
                    // exists only when the server version_code is strictly greater: local 12
                    // against server 13 is true, 13 against 13 is false.
                    if (apkInfo == null || apkInfo.app_url == null) {
                        updateAvailable = false;
                    } else if (localVersionCode < apkInfo.version_code) {
                        updateAvailable = true;
                    } else {
                        updateAvailable = false;
                    }

                    AppPreferences.putBoolean(ApkUpdateService.this, "KEY_IS_APK_UPDATE", updateAvailable);
                    // The request time is stored only on a successful response, so a failed
                    // request keeps the old timestamp and the next onStart tries again.
                    AppPreferences.putInt(ApkUpdateService.this, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, currentTimeSeconds());

                    if (updateAvailable) {
                        promptUpdate();
                    }
                }
            }

            @Override
            public void onFailure(Request request, String errorMsg) {
            }
        });
    }

    public void promptUpdate() {
        // A forced upgrade always opens the update screen. An optional one is skipped while the
        // stored KEY_APK_UPDATE_NEXT_TIME flag is true.
        if (apkInfo != null && apkInfo.if_forced_upgrade == 1) { // 强制更新
            showUpdateDialog(true);
        } else if (!AppPreferences.getBoolean(context, "KEY_APK_UPDATE_NEXT_TIME", false)) {
            showUpdateDialog(false);
        }
    }

    public void showUpdateDialog(boolean forced) {
        // ApkUpdateActivity receives apkInfo itself, which carries if_forced_upgrade.
        ApkUpdateActivity.start(context, apkInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.logWithTag("hd_service", "------ApkUpdateService 轮询服务结束------");
    }
}
