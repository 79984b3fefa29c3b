/*
 * Runs two flows of the app's update code. The update flow serves an apk and patch from
 * target/run/files, points the app at the local server, edits the offered version, fires the alarm
 * the app scheduled at start and runs ApkUpdateService until it records a check time. Then it
 * drives ApkUpdateActivity if one was started, and runs TinkerPatchService if a patch intent was
 * queued. The patch-result flow builds a PatchResult by hand and passes it through Tinker's result
 * path. Both flows end in resultService, and startedService drains the application's queue of
 * started-service intents, which Robolectric records without running.
 */
package run;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.view.View;

import com.google.gson.JsonObject;
import com.pelbelor.fep.aphone.AppTests;
import com.pelbelor.fep.aphone.activity.me.ApkUpdateActivity;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.service.ZHLTinkerResultService;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.asyy.aphone.R;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The update polling and the patch result, from their start:
 * <pre>mvn -q test -Dtest=Run -Drun=app-update [-Dversion_code=2] [-Dforced=true] [-Dnext_time=true]
 *     [-Dchoice=update|next] [-Dapk=FILE] [-Dpatch=FILE]
 * mvn -q test -Dtest=Run -Drun=app-patch-result [-Dsuccess=false] [-Dforeground=false] [-Dpatch_version=V]</pre>
 * app-update: the app server stand-in offers the version (the installed one is 1) with the apk
 * and, for version 1, the patch (the given files, else the stand-in's); the app's alarm starts
 * ApkUpdateService. Writes target/run/apk_update.png when ApkUpdateActivity opens.
 * app-patch-result: Tinker hands ZHLTinkerResultService a patch result for a raw patch file.
 */
public class UpdateRun {
    /**
     * All preferences, shadows and started intents below are read through this one application.
     */
    private static final Application app = RuntimeEnvironment.getApplication();

    static void update() throws Exception {
        File files = new File(Run.OUT, "files");
        // Copied under apk/ and patch/ of the directory AppServer is given as its files root;
        // REPLACE_EXISTING because target/run is kept between runs.
        serve(System.getProperty("apk", "stubs/appserver/files/apk/zhlasyy.apk"), new File(files, "apk/zhlasyy.apk"));
        serve(System.getProperty("patch", "stubs/appserver/files/patch/patch_1.apk"), new File(files, "patch/patch_1.apk"));
        AppServer server = new AppServer(new File("stubs/appserver/data.json"), files);
        // Stored before the alarm fires, so the service's request goes to the local server.
        AppPreferences.putString(app, AppPreferences.URL_CONFIG_KEY, server.url());
        JsonObject version = server.data().getAsJsonObject("apk_version");
        // Integer.getInteger reads the system property; the default 2 is above the installed 1, so
        // an update is offered.
        version.addProperty("version_code", Integer.getInteger("version_code", 2));
        version.addProperty("if_forced_upgrade", Boolean.getBoolean("forced") ? 1 : 0);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        AppPreferences.putBoolean(app, "KEY_APK_UPDATE_NEXT_TIME", Boolean.getBoolean("next_time"));
        System.out.println("offered: " + version);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The interval is in milliseconds, so dividing by 60000 gives minutes, e.g. 3600000 gives
        // 60.
        System.out.println("the app's start scheduled: " + shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getShortClassName()
                + " every " + alarms.peekNextScheduledAlarm().interval / 60000 + " min");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing the alarm only queues the service's intent; the service is then built and started
        // by hand with that intent.
        Robolectric.buildService(ApkUpdateService.class, startedService(ApkUpdateService.class)).create().startCommand(0, 1);
        // Polls for up to 5 s until the service has stored a nonzero check time.
        AppTests.idleUntil(() -> AppPreferences.getInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 0) > 0, 5000);
        // Taken right after the check, because startedService drains the whole queue and intents
        // for other services are dropped.
        Intent patch = startedService(TinkerPatchService.class);
        System.out.println("update available: " + AppPreferences.getBoolean(app, "KEY_IS_APK_UPDATE", false)
                + ", checked at " + AppPreferences.getInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 0));

        Intent prompt = shadowOf(app).getNextStartedActivity();
        // No started activity means the service did not prompt for this offer.
        if (prompt == null) {
            System.out.println("no update screen");
        } else {
            ApkUpdateActivity activity = Robolectric.buildActivity(ApkUpdateActivity.class, prompt).setup().get();
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(Run.OUT, "apk_update.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A hidden next-time button marks the forced variant.
            System.out.println("update screen: " + png + (activity.findViewById(R.id.btn_next_time).getVisibility() == View.VISIBLE ? "" : " (forced: no next time)"));
            if ("next".equals(System.getProperty("choice"))) {
                activity.findViewById(R.id.btn_next_time).performClick();
                System.out.println("next time stored: " + AppPreferences.getBoolean(app, "KEY_APK_UPDATE_NEXT_TIME", false));
            } else if ("update".equals(System.getProperty("choice", "update"))) {
                activity.findViewById(R.id.btn_update).performClick();
                // peek does not consume the intent; the get below does, after waiting up to 10 s
                // for the installer.
                AppTests.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
                Intent install = shadowOf(app).getNextStartedActivity();
                // A null intent after the wait is reported with the latest toast, which is where a
                // failed download shows.
                System.out.println(install == null ? "download failed: " + ShadowToast.getTextOfLatestToast() : "installer: " + install.getAction() + " "
                        + install.getType() + " " + install.getData().getPath() + ", " + new File(install.getData().getPath()).length() + " bytes");
                System.out.println("polling still scheduled: " + (alarms.peekNextScheduledAlarm() != null));
            }
        }

        if (patch == null) {
            System.out.println("no patch handed to Tinker");
        } else {
            System.out.println("patch handed to Tinker: " + TinkerPatchService.getPatchPathExtra(patch));
            // The patch service runs only when the update check queued one.
            Robolectric.buildService(TinkerPatchService.class, patch).create().startCommand(0, 1);
            resultService();
        }
        server.stop();
    }

    static void patchResult() throws Exception {
        File raw = new File(Run.OUT, "patch.apk");
        // Only the file's existence matters; it is checked afterwards to see whether the result
        // handling deleted it.
        Files.write(raw.toPath(), "raw patch".getBytes());
        PatchResult result = new PatchResult();
        // Success unless the property is exactly "false".
        result.isSuccess = !"false".equals(System.getProperty("success"));
        result.rawPatchFilePath = raw.getPath();
        result.patchVersion = System.getProperty("patch_version", "0123456789abcdef0123456789abcdef");
        ActivityController<ApkUpdateActivity> screen = null;
        // Unless foreground is "false", ApkUpdateActivity is started and set up, so a screen is
        // showing when the result arrives.
        if (!"false".equals(System.getProperty("foreground"))) {
            ApkUpdateActivity.start(app, new ApkVersionInfoEntity());
            screen = Robolectric.buildActivity(ApkUpdateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        }
        System.out.println("in the foreground: " + (screen != null));
        // This queues the named result service with the result in its intent; resultService then
        // picks that intent up.
        AbstractResultService.runResultService(app, result, ZHLTinkerResultService.class.getName());
        resultService();
        System.out.println("raw patch file kept: " + raw.exists());
    }

    /** Runs the result service that Tinker started, and prints what it did. */
    private static void resultService() throws Exception {
        Intent intent = startedService(ZHLTinkerResultService.class);
        Robolectric.buildService(ZHLTinkerResultService.class, intent).create().startCommand(0, 1);
        // First waits for the stored patch version, then up to 2 s for either a toast or the
        // process being killed.
        AppTests.idleUntil(() -> AppPreferences.getString(app, AppPreferences.TINKER_PACKAGE_VERSION_KEY, null) != null, 5000);
        AppTests.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || ShadowProcess.wasKilled(Process.myPid()), 2000);
        // The result is read back from the same "result_extra" the service received.
        PatchResult result = (PatchResult) intent.getSerializableExtra("result_extra");
        System.out.println("patch result: success " + result.isSuccess + (result.e == null ? "" : ", " + result.e.getMessage()));
        System.out.println("stored patch version: " + AppPreferences.getString(app, AppPreferences.TINKER_PACKAGE_VERSION_KEY, null));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("process ended: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    private static Intent startedService(Class<?> service) throws Exception {
        Intent[] found = new Intent[1];
        AppTests.idleUntil(() -> {
            // Every poll drains the queue completely and keeps the last matching intent, so
            // intents for other services are lost.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                found[0] = intent.getComponent().getClassName().equals(service.getName()) ? intent : found[0];
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    private static void serve(String from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
