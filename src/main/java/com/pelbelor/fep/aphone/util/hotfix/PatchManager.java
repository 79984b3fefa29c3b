/*
 * Asks the server for a hot-fix patch matching this app's version code, downloads it on a worker
 * thread to one fixed file, and hands that file to Tinker on the main thread. It also shows the
 * user a toast once a patch is installed. The static main-looper Handler is shared by both paths,
 * so installation and the toast always run on the UI thread whatever thread calls in.
 */
package com.pelbelor.fep.aphone.util.hotfix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.request.PatchRequest;
import com.pelbelor.fep.aphone.entity.PatchInfoEntity;
import com.pelbelor.fep.aphone.util.ResourceDownloader;
import com.pelbelor.fep.aphone.util.ToastUtils;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;
import java.io.IOException;

import zhl.common.request.Request;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;
import zhl.common.utils.AppUtils;
import zhl.common.utils.LogUtil;

/**
 * Hot fixes: asks the app's server for a patch for this app version, downloads it and hands it to
 * Tinker, whose result service (ZHLTinkerResultService) calls onPatchInstalled in the foreground.
 */
public class PatchManager {
    private static final String TAG = "PatchManager";
    /**
     * Tied to the main looper, so posted work runs on the UI thread even when it is posted from
     * the download thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One fixed path, so each download overwrites the previous patch file, and the installer is
     * given the same path that was just written.
     */
    private static String getPatchPath() {
        return AppUtils.getStoragePath() + "/zhlasyy/patch/patch.apk";
    }

    public static void checkPatch(final Context context) {
        RequestExecutor.execute(PatchRequest.create(AppUtils.getVersionCode(context)), new RequestListener() {
            @Override
            public void onFinish(Request request, Response response) {
                final PatchInfoEntity patch = (PatchInfoEntity) response.getData();
                // A failed response, missing data or a patch without a url all mean there is no
                // patch, and the method returns without downloading or logging.
                if (!response.isSuccess() || patch == null || patch.patch_url == null) {
                    return;
                }
                // The download blocks, so it runs on a new thread. Installation is posted only
                // after download returns without throwing, and an IOException skips it and only
                // logs.
                new Thread(() -> {
                    try {
                        ResourceDownloader.download(patch.patch_url, new File(getPatchPath()));
                        main.post(() -> TinkerInstaller.onReceiveUpgradePatch(context, getPatchPath()));
                    } catch (IOException e) {
                        LogUtil.e(TAG, "patch download: " + e.getMessage());
                    }
                }).start();
            }

            @Override
            public void onFailure(Request request, String errorMsg) {
                LogUtil.e(TAG, "patch request: " + errorMsg);
            }
        });
    }

    /** Tells the user that a restart applies the installed patch. */
    public static void onPatchInstalled() {
        final Context context = OwnApplicationLike.getAppContext();
        main.post(() -> ToastUtils.show(context, context.getString(R.string.patch_installed)));
    }
}
