package com.pelbelor.fep.aphone;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.api.request.ApkVersionRequest;
import com.pelbelor.fep.aphone.api.request.PkCourseRequest;
import com.pelbelor.fep.aphone.api.request.PraiseRequest;
import com.pelbelor.fep.aphone.api.request.StudentGiftRequest;
import com.pelbelor.fep.aphone.api.request.StudentInfoRequest;
import com.pelbelor.fep.aphone.api.request.StudentRecordRequest;
import com.pelbelor.fep.aphone.api.request.StudentStarCountRequest;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.service.ZHLTinkerResultService;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.ServiceAlarms;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import zhl.common.request.RequestFactory;

/**
 * The app's start, created by OwnApplication. It starts Fresco (on a host with no native library
 * folder, such as Robolectric, SoLoader gets no sources and Fresco's native code is off) and the
 * score ratios fetch, registers the request types created by number, and gives the application
 * context, the signed-in user (stored under USER_INFO_KEY) and the urls of the app's server (the
 * URL_CONFIG_KEY setting, else the app_api_base_url string). It installs Tinker with
 * ZHLTinkerResultService and schedules the update polling (ApkUpdateService).
 */
public class OwnApplicationLike extends DefaultApplicationLike {
    public static final String USER_INFO_KEY = "KEY_USER_INFO";
    private static Context context;

    public OwnApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                              long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplication();
        boolean nativeCode = context.getApplicationInfo().nativeLibraryDir != null;
        if (!nativeCode) {
            SoLoader.setInTestMode();
        }
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).experiment().setNativeCodeDisabled(!nativeCode).build());
        ScoreAdjustUtil.fetchScoreAdjust();
        // Tinker once a process (a host such as Robolectric creates the application again in it)
        if (!Tinker.isTinkerInstalled()) {
            TinkerInstaller.install(this, new DefaultLoadReporter(context), new DefaultPatchReporter(context),
                    new DefaultPatchListener(context), ZHLTinkerResultService.class, new UpgradePatch());
        }
        RequestFactory.register(ApkVersionRequest.TYPE, params -> ApkVersionRequest.create());
        ServiceAlarms.startService(context, ApkUpdateService.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        RequestFactory.register(StudentInfoRequest.TYPE, StudentInfoRequest::create);
        RequestFactory.register(StudentRecordRequest.TYPE, StudentRecordRequest::create);
        RequestFactory.register(PraiseRequest.TYPE, PraiseRequest::create);
        RequestFactory.register(PkCourseRequest.TYPE, PkCourseRequest::create);
        RequestFactory.register(StudentGiftRequest.TYPE, StudentGiftRequest::create);
        RequestFactory.register(StudentStarCountRequest.TYPE, StudentStarCountRequest::create);
    }

    public static Context getAppContext() {
        return context;
    }

    public static UserEntity getUserInfo() {
        return (UserEntity) AppPreferences.readObject(context, USER_INFO_KEY);
    }

    public static long getUserId() {
        UserEntity user = getUserInfo();
        return user == null ? 0 : user.user_id;
    }

    /** The url of a path on the app's server. */
    public static String apiUrl(String path) {
        return AppPreferences.getString(context, AppPreferences.URL_CONFIG_KEY, context.getString(R.string.app_api_base_url)) + path;
    }
}
