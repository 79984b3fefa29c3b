/*
 * Drives ApkUpdateService through its scheduled alarm against a stub server whose /api/app/version
 * route counts requests and returns the apk_version object from its data. Each test edits that
 * object or the stored preferences, calls poll() to fire the alarm and run the service, and then
 * inspects the activity that was started, the stored flags and whether an alarm is still
 * scheduled. The cases are: offering a newer version, a forced update overriding the next-time
 * choice and then installing, suppression when no newer version exists, and the check interval
 * together with a failed request.
 */
package com.pelbelor.fep.aphone.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.me.ApkUpdateActivity;
import com.pelbelor.fep.aphone.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import appserver.AppServer;

import static com.pelbelor.fep.aphone.AppTests.idleUntil;
import static com.pelbelor.fep.aphone.AppTests.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Incremented by each route handler, so a test can tell whether the service contacted the
     * server at all.
     */
    private final AtomicInteger versionRequests = new AtomicInteger();
    private AppServer server;
    private JsonObject version;

    @Before
    public void start() throws Exception {
        server = startServer();
        // Tests change this object before polling and expect the version route's reply to reflect
        // those changes.
        version = server.data().getAsJsonObject("apk_version");
        server.route("/api/app/version", (query, data) -> {
            versionRequests.incrementAndGet();
            return data.get("apk_version");
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Fires the alarm the app's start scheduled and starts the service with its intent. */
    private Intent poll() throws Exception {
        // Cleared first, so the service read next is the one this alarm's firing started and not
        // one left over from app start or an earlier poll.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ApkUpdateService.class.getName(), started.getComponent().getClassName());
        // The service is built from the captured intent and its start command is run directly, so
        // the check happens inside the test's control.
        Robolectric.buildService(ApkUpdateService.class, started).create().startCommand(0, 1);
        // Waits up to three seconds for both the request and a stored request time; when the
        // interval skips the request, this wait simply times out, because its result is not
        // asserted.
        idleUntil(() -> versionRequests.get() > 0 && AppPreferences.getInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 0) > 0, 3000);
        // The condition never holds, so this idles the full 200 ms, giving the response handling
        // time to start any activity before it is read.
        idleUntil(() -> false, 200);
        // Null means the service started no activity; the tests read that as no update being
        // offered.
        return shadowOf(app).getNextStartedActivity();
    }

    private ApkUpdateActivity open(Intent intent) {
        assertEquals(ApkUpdateActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // can be found and clicked.
        return Robolectric.buildActivity(ApkUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void pollOffersTheNewVersionAndNextTimeIsStored() throws Exception {
        ApkUpdateActivity activity = open(poll());
        // The default of false means the poll must have written the flag as true.
        assertTrue(AppPreferences.getBoolean(app, "KEY_IS_APK_UPDATE", false));
        assertTrue(((TextView) activity.findViewById(R.id.tv_version)).getText().toString().contains("1.1"));
        activity.findViewById(R.id.btn_next_time).performClick();
        assertTrue(AppPreferences.getBoolean(app, "KEY_APK_UPDATE_NEXT_TIME", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateIsShownAfterNextTimeAndItsInstallEndsThePolling() throws Exception {
        // if_forced_upgrade 1, with next-time already chosen, checks that a forced update is still
        // shown, and shown without the next-time button.
        version.addProperty("if_forced_upgrade", 1);
        AppPreferences.putBoolean(app, "KEY_APK_UPDATE_NEXT_TIME", true);
        ApkUpdateActivity activity = open(poll());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_time).getVisibility());
        activity.findViewById(R.id.btn_update).performClick();
        // The install activity starts only after the download, so the test waits up to three
        // seconds for it.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file named in the install intent must match the stub server's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/appserver/files/apk/zhlasyy.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // A default of true proves the flag was written as false; together with no scheduled
        // alarm, this shows polling ended after the install.
        assertFalse(AppPreferences.getBoolean(app, "KEY_IS_APK_UPDATE", true));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nextTimeHidesAnUnforcedUpdateAndNoNewerVersionIsNone() throws Exception {
        AppPreferences.putBoolean(app, "KEY_APK_UPDATE_NEXT_TIME", true);
        // With next time chosen and an unforced update, no activity starts, yet the update-pending
        // flag is still set.
        assertNull(poll());
        assertTrue(AppPreferences.getBoolean(app, "KEY_IS_APK_UPDATE", false));
        // The test expects version_code 1 to be no newer than the app; resetting the last request
        // time to 0 makes the next poll request again instead of waiting out the interval.
        version.addProperty("version_code", 1);
        AppPreferences.putInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 0);
        AppPreferences.putBoolean(app, "KEY_APK_UPDATE_NEXT_TIME", false);
        assertNull(poll());
        assertFalse(AppPreferences.getBoolean(app, "KEY_IS_APK_UPDATE", true));
    }

    @Test
    public void checksOncePerIntervalAndRetriesAFailure() throws Exception {
        // Epoch seconds for a last request made one interval minus 60 s ago, so the elapsed time
        // is interval − 60 and the first poll must not request.
        int recent = (int) (System.currentTimeMillis() / 1000) - ApkUpdateService.checkIntervalSeconds + 60;
        AppPreferences.putInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, recent);
        assertNull(poll());
        assertEquals(0, versionRequests.get());
        // Moving it 120 s earlier makes the elapsed time interval + 60, so this poll does request.
        AppPreferences.putInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, recent - 120);
        server.route("/api/app/version", (query, data) -> {
            versionRequests.incrementAndGet();
            throw new AppServer.Refusal(500, "down");
        });
        assertNull(poll());
        assertEquals(1, versionRequests.get());
        // The failed request leaves the stored time unchanged and an alarm still scheduled, so the
        // next alarm checks again.
        assertEquals(recent - 120, AppPreferences.getInt(app, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 0));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }
}
