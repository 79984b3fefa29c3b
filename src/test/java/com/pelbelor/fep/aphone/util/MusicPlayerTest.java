/*
 * Plays a dummy file through a MusicPlayer created with music type 7, listening both on the
 * default EventBus and for "MUSIC_ACTION" broadcasts, and collects what each reports into one
 * list. The test checks playing, toggling pause, seeking, the completion reports, clearing of the
 * current path, that repeated plays keep one ProgressThread, the result and toast for a missing
 * file, and stop.
 */
package com.pelbelor.fep.aphone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelbelor.fep.aphone.event.MusicEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * A concurrent list, so it can be read while callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EventBus finds this handler by its onEvent name once the object is registered.
     */
    public void onEvent(MusicEvent event) {
        heard.add("event " + event.type + " " + event.musicType);
    }

    @After
    public void tearDown() {
        // Unregisters so the default bus keeps no reference to a finished test instance.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void playsTogglesSeeksStopsAndReports() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        File file = File.createTempFile("music", ".mp3");
        Files.write(file.toPath(), new byte[100]);
        EventBus.getDefault().register(this);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                heard.add("broadcast " + intent.getStringExtra("T") + " " + intent.getIntExtra("musicType", -1));
            }
        }, new IntentFilter("MUSIC_ACTION"));

        MusicPlayer player = MusicPlayer.newInstance(context, 7);
        assertTrue(player.play(file.getPath()));
        // The path passed here has a leading space and is still expected to match.
        assertTrue(player.isPlaying(" " + file.getPath()));
        // The sleep gives background work time to post, and idling the main looper then delivers
        // the broadcast and the event with type 7.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("broadcast P 7"));
        assertTrue(heard.contains("event PLAYING 7"));
        player.togglePause();
        // player.player is the underlying media player, read directly to see that the pause took
        // effect.
        assertFalse(player.player.isPlaying());
        player.togglePause();
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
        // From 1500 ms into a 2000 ms track, idling 600 ms passes the end, so completion arrives
        // as broadcast C and event PLAYCOMPLETE, and the current path is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(heard.contains("broadcast C 7"));
        assertTrue(heard.contains("event PLAYCOMPLETE 7"));
        assertEquals("", player.getCurrentPath());

        assertTrue(player.play(file.getPath()));
        assertTrue(player.play(file.getPath()));
        Thread.sleep(100);
        // Two plays in a row must leave exactly one ProgressThread, counted across all live
        // threads after 100 ms.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MusicPlayer.ProgressThread).count());
        // A missing file returns false, and a following valid play still works.
        assertFalse(player.play(file.getPath() + ".missing"));
        assertTrue(player.play(file.getPath()));
        assertTrue(player.player.isPlaying());
        player.stop();
        assertEquals("", player.getCurrentPath());
        assertFalse(player.play(file.getPath() + ".missing"));
        // The latest toast must be the app's missing-file message.
        assertEquals("文件不存在，无法播放", ShadowToast.getTextOfLatestToast());
        player.release();
    }
}
