package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.AppTests;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and runner helpers: the server stand-in with student 1001 signed in, each recording
 * segment known to the shadow media player with its WAV length, and the profile opened.
 */
public class StudentTries {
    public static AppServer start() throws Exception {
        AppServer server = AppTests.startServer();
        UserEntity user = new UserEntity();
        user.user_id = 1001;
        user.real_name = "张小明";
        user.school_name = "实验小学";
        user.class_name = "三年级2班";
        user.memberInfo.gold = 2350;
        AppPreferences.saveObject(RuntimeEnvironment.getApplication(), OwnApplicationLike.USER_INFO_KEY, user);
        for (File wav : new File("stubs/appserver/files/record").listFiles()) {
            int ms = (int) ((wav.length() - 44) * 1000 / 16000);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/files/record/" + wav.getName()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        return server;
    }

    /** The profile of uid, once the loading view is gone or shows its error. */
    public static StudentInfoActivity open(long uid) throws Exception {
        StudentInfoActivity activity = Robolectric.buildActivity(StudentInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentInfoActivity.class).putExtra("uid", uid)).setup().get();
        View loading = activity.findViewById(R.id.rl_loading);
        await(() -> loading.getVisibility() != View.VISIBLE || ((ViewGroup) loading).getChildAt(1).getVisibility() == View.VISIBLE, 10000);
        return activity;
    }

    /** Steps the main looper's clock 20 ms at a time until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return true;
    }
}
