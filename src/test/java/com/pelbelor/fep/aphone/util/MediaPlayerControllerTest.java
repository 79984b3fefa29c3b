/*
 * Drives MediaPlayerController with Robolectric's ShadowMediaPlayer, where every source reports
 * 2000 ms, and records the listener callbacks and the play callback into one list. The first test
 * walks a file through start, seek, pause, resume, stop, restart, a play with a time limit that
 * completes, and an asset. The second covers URLs with a downloaded copy, streaming, an empty URL
 * and a missing file. The third covers a data source that throws and a stream that errors during
 * playback. Playback time advances only when play() idles the main looper.
 */
package com.pelbelor.fep.aphone.util;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.util.media.PlayerController;
import com.pelbelor.fep.aphone.util.media.PlayerController.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest implements PlayerController.PlaybackListener {
    private final List<String> calls = new ArrayList<>();
    private final MediaPlayerController player = MediaPlayerController.getInstance();
    private final PlayerController.PlayCallback callback = () -> calls.add("callback");
    private File file;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(2000, 0): each data source lasts 2000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        file = File.createTempFile("clip", ".mp3");
        // The shadow does not decode content, so 100 zero bytes are enough for the file to exist.
        Files.write(file.toPath(), new byte[100]);
        // setUp attaches this test as the listener again before each test, since the instance
        // comes from getInstance.
        player.setListener(this);
    }

    public void onStart() { calls.add("start"); }

    public void onPause() { calls.add("pause"); }

    public void onStop() { calls.add("stop"); }

    public void onComplete() { calls.add("complete"); }

    private static void play(long ms) {
        // Advances the main looper's clock, which is where the shadow player schedules completion
        // and scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesResumesSeeksStopsAndCompletes() throws Exception {
        player.playFile(file.getPath(), callback);
        assertEquals(PlayerState.MEDIA_STARTED, player.getState());
        assertEquals(2000, player.getDuration());
        assertTrue(player.isActive());
        player.seekTo(500);
        assertTrue(player.getPosition() >= 500);
        player.pause();
        assertEquals(PlayerState.MEDIA_PAUSED, player.getState());
        player.resume();
        player.stop();
        assertEquals(PlayerState.MEDIA_STOPED, player.getState());
        player.restart();
        assertEquals(2000, player.getDuration());

        // The 1000 ms limit becomes the reported duration; idling 2100 ms passes even the full
        // 2000 ms source, after which the state is finished.
        player.playFileWithDuration(file.getPath(), 1000, callback);
        assertEquals(1000, player.getDuration());
        play(2100);
        assertEquals(PlayerState.MEDIA_FINISHED, player.getState());

        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        player.playAsset(asset, callback);
        assertEquals(PlayerState.MEDIA_STARTED, player.getState());
        player.release();
        // The play callback appears only once, straight after complete, so it fires when playback
        // finishes and not when it starts.
        assertEquals("[start, pause, start, stop, start, complete, callback, start]", calls.toString());
    }

    @Test
    public void aUrlPlaysItsDownloadedCopyOrStreamsOrCompletesWhenEmpty() throws Exception {
        String url = "http://127.0.0.1:9/downloaded.mp3";
        // A file placed at the download manager's local path for this URL makes playUrl play that
        // copy; it starts at once and reports the source's 2000 ms instead of the 0 passed in.
        File copy = new File(DownloadManager.getLocalPath(2, 0L, url));
        Files.copy(file.toPath(), copy.toPath());
        player.playUrl(url, callback, 0);
        assertEquals(PlayerState.MEDIA_STARTED, player.getState());
        assertEquals(2000, player.getDuration());

        // With no local copy the URL is streamed: the state stays prepared, and the 1500 passed in
        // becomes the reported duration.
        player.playUrl("http://127.0.0.1:9/streamed.mp3", callback, 1500);
        assertEquals(PlayerState.MEDIA_PREPARED, player.getState());
        // A pause requested while still preparing ends in the paused state once the looper runs,
        // and resume then starts playback.
        player.pause();
        play(10);
        assertEquals(PlayerState.MEDIA_PAUSED, player.getState());
        player.resume();
        assertEquals(PlayerState.MEDIA_STARTED, player.getState());
        assertEquals(1500, player.getDuration());

        calls.clear();
        // An empty URL and a missing file each complete at once, calling onComplete and then the
        // callback, with no start.
        player.playUrl("", callback, 0);
        assertEquals("[complete, callback]", calls.toString());
        player.playFile(file.getPath() + ".missing", callback);
        assertEquals(PlayerState.MEDIA_FINISHED, player.getState());
        assertEquals("[complete, callback, complete, callback]", calls.toString());
    }

    @Test
    public void aFileThatFailsAndAStreamThatBreaksComplete() throws Exception {
        // Every file descriptor source maps to the key "fd", which is set to throw, so opening the
        // file fails.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd");
        ShadowMediaPlayer.addException(DataSource.toDataSource("fd"), new IOException("unreadable"));
        player.playFile(file.getPath(), callback);
        assertEquals(PlayerState.MEDIA_FINISHED, player.getState());
        String url = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // An error at 500 ms with what 1 and extra -1004; idling 600 ms reaches it, and the test
        // expects it to end as a finished state.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        player.playUrl(url, callback, 0);
        play(600);
        assertEquals(PlayerState.MEDIA_FINISHED, player.getState());
        // The failing file reports complete and the callback without start; the stream reports
        // start, then completes on its error.
        assertEquals("[complete, callback, start, complete, callback]", calls.toString());
    }
}
