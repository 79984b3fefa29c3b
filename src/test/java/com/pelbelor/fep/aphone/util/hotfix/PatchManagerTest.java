/*
 * Checks the hot-fix path from PatchManager.checkPatch through Tinker's patch service to
 * ZHLTinkerResultService. The first test lets checkPatch download a patch from a local AppServer
 * and finds the TinkerPatchService intent it starts. It then runs that service so it fails on the
 * served file, runs the result service that failure starts, and checks that the applied patch is
 * marked for removal. The second test calls onPatchResult directly with a successful result, once
 * while ApkUpdateActivity is in the foreground and once after it pauses, checking the toast, the
 * raw file, the stored version and whether the process is killed.
 */
package com.pelbelor.fep.aphone.util.hotfix;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.me.ApkUpdateActivity;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.service.ZHLTinkerResultService;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import appserver.AppServer;

import static com.pelbelor.fep.aphone.AppTests.idleUntil;
import static com.pelbelor.fep.aphone.AppTests.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {
    /**
     * Robolectric's application, so shadowOf(app) records every service and activity the code
     * under test starts through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the app to start the service and returns its intent. */
    private Intent started(Class<?> service) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        assertTrue(idleUntil(() -> {
            // Drains every queued service start, so intents for other services are consumed and
            // dropped while looking, and the last matching intent wins; if none appears within the
            // limit given to idleUntil, the assertion fails.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(service.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 5000));
        return found[0];
    }

    @Test
    public void checkPatchHandsTheDownloadToTinkerWhoseResultServiceCleansAFailedPatch() throws Exception {
        AppServer server = startServer();
        // a patch applied before
        String patches = Tinker.with(app).getPatchDirectory().getPath();
        // A patch info record naming a new version and the current build fingerprint makes Tinker
        // see a previously applied patch, which the failure handling can then mark for removal;
        // the parent folder is created first because the write needs it.
        File info = SharePatchFileUtil.getPatchInfoFile(patches), lock = SharePatchFileUtil.getPatchInfoLockFile(patches);
        info.getParentFile().mkdirs();
        SharePatchInfo.rewritePatchInfoFileWithLock(info, new SharePatchInfo("", "0123456789abcdef0123456789abcdef", false, false, Build.FINGERPRINT, "odex"), lock);
        PatchManager.checkPatch(app);
        Intent patch = started(TinkerPatchService.class);
        File raw = new File(TinkerPatchService.getPatchPathExtra(patch));
        // The file handed to Tinker holds exactly the bytes the server serves for the patch.
        assertArrayEquals(Files.readAllBytes(new File("stubs/appserver/files/patch/patch_1.apk").toPath()), Files.readAllBytes(raw.toPath()));
        server.stop();
        // the served file is no Tinker patch: Tinker fails it and calls the result service
        Robolectric.buildService(TinkerPatchService.class, patch).create().startCommand(0, 1);
        // The failed patch makes TinkerPatchService start the result service, and started()
        // fetches that intent to build the service with it.
        ZHLTinkerResultService result = Robolectric.buildService(ZHLTinkerResultService.class, started(ZHLTinkerResultService.class)).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(result, "mServiceLooper")).idle(); // its thread has handled the result
        // isRemoveNewVersion marks the earlier patch for removal, while the downloaded raw file is
        // still on disk after the failure.
        assertTrue(SharePatchInfo.readAndCheckPropertyWithLock(info, lock).isRemoveNewVersion);
        assertTrue(raw.exists());
    }

    @Test
    public void aSuccessfulPatchTellsTheUserInTheForegroundAndEndsTheProcessInTheBackground() throws Exception {
        File raw = new File(app.getFilesDir(), "patch.apk");
        PatchResult result = new PatchResult();
        result.isSuccess = true;
        result.rawPatchFilePath = raw.getPath();
        result.patchVersion = "v2";
        ApkVersionInfoEntity apkInfo = new ApkVersionInfoEntity();
        ApkUpdateActivity.start(app, apkInfo);
        // Built from the intent ApkUpdateActivity.start issued and set up to the resumed state, so
        // the app counts as in the foreground.
        ActivityController<ApkUpdateActivity> screen = Robolectric.buildActivity(ApkUpdateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ZHLTinkerResultService service = Robolectric.buildService(ZHLTinkerResultService.class).create().get();

        // The raw file is written before each result, because a success deletes it.
        Files.write(raw.toPath(), new byte[]{1});
        service.onPatchResult(result);
        // The toast may be posted later, so the main looper is idled for up to 1000 ms until one
        // shows.
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 1000));
        assertEquals(app.getString(R.string.patch_installed), ShadowToast.getTextOfLatestToast());
        assertFalse(raw.exists());
        assertEquals("v2", AppPreferences.getString(app, AppPreferences.TINKER_PACKAGE_VERSION_KEY, null));
        // While the screen is in the foreground, the process is kept alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // After pause the app is in the background, and the same result now kills the process and
        // deletes the raw file again.
        screen.pause();
        Files.write(raw.toPath(), new byte[]{1});
        service.onPatchResult(result);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(raw.exists());
    }
}
