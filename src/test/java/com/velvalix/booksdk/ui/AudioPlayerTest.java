/*
 * Drives an AudioPlayer on the sample book's page-1 mp3 and acts as its listener, so every
 * callback lands in the test's own fields. Each test then polls those fields through
 * ScreenTry.await, which also runs the main looper so the callbacks can arrive. The sound is
 * judged from Speaker.heard, read as 16-bit 16 kHz mono PCM, so 32 bytes are one millisecond, and
 * frequency names the tone by counting zero crossings. setUp starts the SDK and copies the mp3 to
 * a local file before each test, and tearDown releases the player.
 */
package com.velvalix.booksdk.ui;

import static org.junit.Assert.*;

import com.velvalix.booksdk.BookRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bookplatform.BookPlatform;

/** The player on the sample book's page 1 mp3: three one-second tones, 16 kHz mono. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest implements AudioPlayer.PlayerListener {
    /**
     * Every state the player reports, in order; the tests read 3 as the first state after play, 2
     * after a pause and 1 at the end.
     */
    final List<Integer> states = new ArrayList<>();
    /**
     * Positions in milliseconds from playUpdate, in order of arrival.
     */
    final List<Integer> positions = new ArrayList<>();
    String error;
    int duration;
    boolean complete;
    AudioPlayer player;
    String url;
    File mp3;

    @Before
    public void setUp() throws Exception {
        BookPlatform platform = ScreenTry.initSdk();
        // The cache dir given here is where playUrl keeps its downloads, which cacheFileFor finds
        // again in the URL test.
        player = new AudioPlayer(RuntimeEnvironment.getApplication(), BookRepository.getInstance().getBookCacheDir());
        player.setListener(this);
        url = platform.baseUrl() + "/res/" + BookPlatform.BOOK_ID + "/p1.mp3";
        // The mp3 is written to a local file so that play can be tested apart from playUrl's
        // download.
        mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p1.mp3");
        Files.write(mp3.toPath(), platform.file("/res/" + BookPlatform.BOOK_ID + "/p1.mp3"));
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        // A wait whose condition never holds, so it always runs the full 300 ms and lets the work
        // from release finish on the looper before the next test.
        ScreenTry.await(() -> false, 300);
    }

    @Test
    public void playsAFileToItsEnd() throws Exception {
        player.play(mp3);
        assertTrue(ScreenTry.await(() -> complete, 8000));
        assertEquals(3, (int) states.get(0));
        assertEquals(1, (int) states.get(states.size() - 1));
        assertEquals(3000, duration, 150);
        // Bytes over 32 give milliseconds, at 16 samples a ms and 2 bytes a sample; three
        // one-second tones make about 96000 bytes.
        assertEquals(3000, Speaker.heard.size() / 32, 300);
        // the pitch is the page's first tone in the first second
        assertEquals(BookPlatform.PAGE1_TONES[0], frequency(Speaker.heard.toByteArray(), 0), 30);
        // a file cut mid-tone: after its last sample (the last position, 16 samples a ms) all is silent
        File cut = new File(mp3.getParentFile(), "cut.mp3");
        // Keeps the first half of the bytes, so the file ends partway through its data.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(mp3.toPath()), (int) mp3.length() / 2));
        complete = false;
        Speaker.heard.reset();
        player.play(cut);
        assertTrue(ScreenTry.await(() -> complete, 8000));
        byte[] pcm = Speaker.heard.toByteArray();
        // The last position is in ms, so adding 1 covers that whole ms and multiplying by 32 makes
        // it a byte offset; a last position of 1499 gives 48000.
        int end = 32 * (positions.get(positions.size() - 1) + 1);
        // A new byte array is all zeros, so this checks that every byte after that offset is
        // silence.
        assertArrayEquals(new byte[pcm.length - end], Arrays.copyOfRange(pcm, end, pcm.length));
    }

    @Test
    public void playsAUrlFromItsDownload() throws Exception {
        player.playUrl(url);
        assertTrue(ScreenTry.await(() -> complete, 8000));
        assertTrue(player.cacheFileFor(url).exists());
        assertEquals(3000, Speaker.heard.size() / 32, 300);
        complete = false;
        // A path the server has no file for, so the download fails and playError receives the
        // message checked below.
        player.playUrl(url + "-missing");
        assertTrue(ScreenTry.await(() -> error != null, 8000));
        assertEquals("音频下载失败", error);
    }

    @Test
    public void aFileThatIsNoMp3IsAnError() throws Exception {
        File text = new File(mp3.getParentFile(), "x.mp3");
        // 200 zero bytes under an .mp3 name, so the file holds no audio frame.
        Files.write(text.toPath(), new byte[200]);
        player.play(text);
        assertTrue(ScreenTry.await(() -> error != null, 3000));
        assertEquals("无效的音频文件", error);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        player.play(mp3);
        // Waits until more than half a second has played, so the pause lands mid-file.
        assertTrue(ScreenTry.await(() -> !positions.isEmpty() && positions.get(positions.size() - 1) > 500, 3000));
        player.pause();
        ScreenTry.await(() -> false, 300);
        assertEquals(2, player.getPlayState());
        int heard = Speaker.heard.size();
        ScreenTry.await(() -> false, 500);
        // The 3200-byte tolerance allows 100 ms of sound that was already handed over when the
        // pause took effect.
        assertEquals(heard, Speaker.heard.size(), 3200);
        player.resume();
        assertTrue(ScreenTry.await(() -> complete, 5000));
    }

    @Test
    public void playsARangeAndSeeks() throws Exception {
        // 1 s to 2 s: the second tone, then a pause
        player.playFileRange(mp3, 1000, 2000);
        // Waits for state 2, because the range pauses at its end rather than completing.
        assertTrue(ScreenTry.await(() -> states.contains(2), 3000));
        assertTrue(positions.get(0) >= 1000);
        // Output starts 1 s into the file, so the window from 0.1 to 0.4 s of output falls in the
        // second tone.
        assertEquals(BookPlatform.PAGE1_TONES[1], frequency(Speaker.heard.toByteArray(), 0), 30);
        assertEquals(1000, Speaker.heard.size() / 32, 200);
        // relative seek back by one second, from the paused position
        positions.clear();
        player.resume();
        // Expected to land near 1000 ms, one second before the 2000 ms where the range paused.
        player.seekRelative(1000, false);
        assertTrue(ScreenTry.await(() -> !positions.isEmpty(), 3000));
        assertEquals(1000, positions.get(0), 200);
        // seek by percent: two thirds of the file is the third tone
        positions.clear();
        Speaker.heard.reset();
        // 67 percent of 3000 ms is 2010 ms, within 200 ms of the third tone's start at 2000.
        player.seekToPercent(67);
        assertTrue(ScreenTry.await(() -> complete, 3000));
        assertEquals(2000, positions.get(0), 200);
        assertEquals(BookPlatform.PAGE1_TONES[2], frequency(Speaker.heard.toByteArray(), 0), 30);
    }

    @Test
    public void speedChangesTempoNotPitch() throws Exception {
        player.playFileWithSpeed(mp3, 0, 0, 1.5f);
        assertTrue(ScreenTry.await(() -> complete, 8000));
        // three seconds in two, each tone at its own pitch
        assertEquals(2000, Speaker.heard.size() / 32, 300);
        assertEquals(BookPlatform.PAGE1_TONES[0], frequency(Speaker.heard.toByteArray(), 0), 30);
        // Sample 22400 is 1.4 s in, and the third tone starts at 2 / 1.5 = 1.33 s of output, so
        // the window from 1.5 s to 1.8 s lies inside it.
        assertEquals(BookPlatform.PAGE1_TONES[2], frequency(Speaker.heard.toByteArray(), 16000 * 14 / 10), 30);
    }

    /** Zero crossings of 0.3 s of 16 kHz PCM from a sample. */
    static double frequency(byte[] pcm, int from) {
        int crossings = 0;
        short last = 0;
        // from counts samples; the window skips 1600 samples (0.1 s) past a tone's edge, then
        // reads 4800 samples (0.3 s), each sample starting at byte 2*i.
        for (int i = from + 1600; i < from + 1600 + 4800; i++) {
            // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte keeps its
            // sign.
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // A crossing is a change of sign between neighbouring samples, and zero counts as
            // non-negative.
            if ((last < 0) != (s < 0)) {
                crossings++;
            }
            last = s;
        }
        // A cycle crosses zero twice, so a 440 Hz tone gives 264 crossings in 0.3 s, and 264 / 2 /
        // 0.3 = 440.
        return crossings / 2.0 / 0.3;
    }

    @Override
    public void playError(String message) {
        error = message;
    }

    @Override
    public void playStateChange(int state) {
        states.add(state);
    }

    @Override
    public void playUpdate(int position, int duration) {
        positions.add(position);
        this.duration = duration;
    }

    @Override
    public void bufferUpdate(int percent) {
    }

    @Override
    public void playComplete() {
        complete = true;
    }

    @Override
    public void focusChange(boolean hasFocus) {
    }
}
