/*
 * Drives ClickReadActivity on the sample book through taps at page coordinates, clicks on its
 * controls and calls to setPage. It checks the sound heard in Speaker.heard (32 bytes a ms, tones
 * named by AudioPlayerTest.frequency), the page-number label and what is posted on EventBus. setUp
 * starts the SDK and registers the test, and open then builds the activity and waits until page 1
 * and its mp3 are ready, resetting the heard sound so each test counts only what it causes. Some
 * tests write their own catalogue into the cache before opening, and reader feeds
 * ShadowAudioRecord a synthetic voice for the follow-read tests.
 */
package com.velvalix.booksdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.bean.ClickTrackInfo;
import com.velvalix.booksdk.bean.CloseInfo;
import com.velvalix.booksdk.event.VideoEvent;
import com.velvalix.booksdk.event.SdkEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import bookplatform.BookPlatform;

/** The sample book: page 1 has three one-second tracks (440, 660, 880 Hz) in rows 0.1-0.3, 0.35-0.55, 0.6-0.8. */
@RunWith(RobolectricTestRunner.class)
public class ClickReadActivityTest {
    /**
     * SdkEvents only, in posting order.
     */
    public final List<SdkEvent> events = new ArrayList<>();
    /**
     * Every object posted on EventBus, SdkEvents included, because EventBus's default event
     * inheritance hands each type to a subscriber for Object.
     */
    public final List<Object> posted = new ArrayList<>();
    ClickReadActivity activity;
    /**
     * Kept so that the gif test can pause, stop and destroy the activity.
     */
    org.robolectric.android.controller.ActivityController<ClickReadActivity> controller;
    TextView pageNumber;

    @Before
    public void setUp() throws Exception {
        ScreenTry.initSdk();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // activity is set only in tests that built one.
        if (activity != null) {
            activity.getAudioPlayer().release();
            ScreenTry.await(() -> false, 300);
        }
    }

    @Subscribe
    public void onEvent(SdkEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onPosted(Object event) {
        posted.add(event);
    }

    void open(boolean trial) throws Exception {
        // The book item comes from the repository that initSdk set up, and goes in as the ARG_BOOK
        // extra.
        BookList.Item item = BookRepository.getInstance().getBookItem(RuntimeEnvironment.getApplication(), BookPlatform.BOOK_ID);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClickReadActivity.class);
        intent.putExtra(ClickReadActivity.ARG_BOOK, item);
        intent.putExtra(ClickReadActivity.ARG_EXP_MODE, trial);
        intent.putExtra(ClickReadActivity.ARG_EVAL, true);
        activity = (controller = Robolectric.buildActivity(ClickReadActivity.class, intent).setup()).get();
        pageNumber = activity.findViewById(R.id.page_number_view);
        // Derives the page-1 mp3 URL from the catalogue URL, keeping its base and swapping the
        // path.
        final String mp3 = item.catalogueurl.replace("catalogue/" + BookPlatform.BOOK_ID + ".zip", "res/" + BookPlatform.BOOK_ID + "/p1.mp3");
        assertTrue(ScreenTry.await(() -> "1/8".equals(pageNumber.getText().toString())
                && BookRepository.getInstance().getUrlCacheFile(mp3).exists(), 10000));
        ScreenTry.await(() -> false, 300);
        // The wait and the reset drop any sound made while opening.
        Speaker.heard.reset();
    }

    @Test
    public void playsTheTappedTrack() throws Exception {
        open(false);
        final TextView translation = activity.findViewById(R.id.translate_view);
        // y 0.45 lies in the second row, 0.35 to 0.55, so this tap plays the 660 Hz track.
        activity.onPhotoTap(null, 0.5f, 0.45f);
        assertTrue(ScreenTry.await(() -> translation.isShown(), 2000));
        assertEquals("(good morning)", translation.getText().toString());
        // The translation hides when the track ends, so the sound is complete by this point.
        assertTrue(ScreenTry.await(() -> !translation.isShown(), 3000));
        // About 900 ms of the track, with 250 ms either way.
        assertEquals(900, Speaker.heard.size() / 32, 250);
        assertEquals(BookPlatform.PAGE1_TONES[1], AudioPlayerTest.frequency(Speaker.heard.toByteArray(), 0), 30);
    }

    @Test
    public void tracksAreHitHalfOpen() {
        Book.TrackInfo info = new Book.TrackInfo();
        info.track_left = 0.1f;
        info.track_right = 0.9f;
        info.track_top = 0.1f;
        info.track_bottom = 0.3f;
        // The left and top edges count as inside.
        assertTrue(ClickReadActivity.contains(info, 0.1f, 0.1f));
        // The right edge, 0.9, counts as outside.
        assertFalse(ClickReadActivity.contains(info, 0.9f, 0.2f));
        // The bottom edge counts as outside.
        assertFalse(ClickReadActivity.contains(info, 0.5f, 0.3f));
        info.track_bottom = 0.1f;
        // With top equal to bottom, no point can hit.
        assertFalse(ClickReadActivity.contains(info, 0.5f, 0.1f));
    }

    @Test
    public void continueReadGoesOnToTheNextPage() throws Exception {
        open(false);
        activity.findViewById(R.id.continue_read).performClick();
        assertTrue(ScreenTry.await(() -> "2/8".equals(pageNumber.getText().toString()), 6000));
        // all three tracks of page 1, in order
        byte[] heard = Speaker.heard.toByteArray();
        // At least 2800 ms, close to the three one-second tracks.
        assertTrue(heard.length / 32 >= 2800);
        // Sample 32000 is 2 s in, so the window from 2.1 to 2.4 s holds the third track's tone.
        assertEquals(BookPlatform.PAGE1_TONES[2], AudioPlayerTest.frequency(heard, 32000), 30);
        // Sound goes on past 3500 ms, so playback continues on page 2.
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 3500, 4000));
    }

    @Test
    public void repeatReadLoopsBetweenItsEnds() throws Exception {
        open(false);
        activity.findViewById(R.id.repeat_read).performClick();
        // the end first, then the start: the range is put in order
        activity.onPhotoTap(null, 0.5f, 0.45f);
        activity.onPhotoTap(null, 0.5f, 0.2f);
        // More than 3000 ms of sound is longer than the two tracks take to play once.
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 3000, 5000));
        // Samples run at 16000 a second: 0 is in the first track and 16000 is in the second, while
        // 36800 (2.3 s) lies past both, so a first-track tone there shows the loop has restarted.
        byte[] heard = Speaker.heard.toByteArray();
        assertEquals(BookPlatform.PAGE1_TONES[0], AudioPlayerTest.frequency(heard, 0), 30);
        assertEquals(BookPlatform.PAGE1_TONES[1], AudioPlayerTest.frequency(heard, 16000), 30);
        // after the second track it starts again at the first, on the same page
        assertEquals(BookPlatform.PAGE1_TONES[0], AudioPlayerTest.frequency(heard, 16000 * 23 / 10), 30);
        // The loop never left page 1.
        assertEquals("1/8", pageNumber.getText().toString());
    }

    @Test
    public void trialStopsAtItsPageLimitUntilPaid() throws Exception {
        open(true);
        // setPage takes a zero-based index, so 5 is page 6; in trial mode it is refused, the label
        // stays on 1/8 and a dialog appears.
        activity.setPage(5);
        assertEquals("1/8", pageNumber.getText().toString());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        ScreenTry.await(() -> !events.isEmpty(), 1000);
        // The dialog's positive button posts code 2 with type clickread.
        assertEquals(2, events.get(events.size() - 1).code);
        assertEquals("clickread", events.get(events.size() - 1).type);
        activity.setPage(4);
        ScreenTry.await(() -> false, 100);
        // Index 4, which is page 5, lies within the trial.
        assertEquals("5/8", pageNumber.getText().toString());
        // the host opens its purchase screen from the event's activity, and it answers paid
        Intent purchase = new Intent("host.PURCHASE");
        // The last event carries the activity that the host starts its purchase screen from.
        events.get(events.size() - 1).activity.startActivityForResult(purchase, 1);
        Intent paid = new Intent().putExtra("bookid", BookPlatform.BOOK_ID).putExtra("type", "clickread");
        // A RESULT_OK reply naming this book and type clickread unlocks the pages.
        shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, paid);
        activity.setPage(6);
        ScreenTry.await(() -> false, 100);
        // Index 6, which is page 7, is now allowed.
        assertEquals("7/8", pageNumber.getText().toString());
    }

    @Test
    public void speedBarSetsTheTempo() throws Exception {
        open(false);
        activity.findViewById(R.id.read_speed).performClick();
        SeekBar bar = activity.findViewById(R.id.speed_seekbar);
        // The bar starts at 50.
        assertEquals(50, bar.getProgress());
        bar.setProgress(100);
        // y 0.2 lies in the first row, the 440 Hz track.
        activity.onPhotoTap(null, 0.5f, 0.2f);
        // After 2 s the track is over; 900 ms of sound at 1.5 times takes 600 ms.
        ScreenTry.await(() -> false, 2000);
        // 0.9 s of sound at 1.5 times
        assertEquals(600, Speaker.heard.size() / 32, 150);
        // The pitch is unchanged at the faster tempo.
        assertEquals(BookPlatform.PAGE1_TONES[0], AudioPlayerTest.frequency(Speaker.heard.toByteArray(), 0), 30);
    }

    @Test
    public void catalogueJumpsTogglesAreStoredAndSingleRepeatRepeats() throws Exception {
        open(false);
        activity.findViewById(R.id.translate).performClick();
        activity.findViewById(R.id.read_area).performClick();
        // true is only the default for when nothing is stored, so false shows that the click
        // stored translation off.
        assertFalse(PreferenceUtil.getSharePref(activity, "click_read_translate", true));
        // Likewise the area display, whose default is false, is stored on.
        assertTrue(PreferenceUtil.getSharePref(activity, "click_read_area_show", false));
        // Single repeat: the next tapped track plays again and again.
        activity.findViewById(R.id.repeat_option).performClick();
        activity.onPhotoTap(null, 0.5f, 0.2f);
        // the 0.9 s track again and again, without its translation
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 2500, 4000));
        // The window from 1.1 to 1.4 s falls in the track's second play, which starts near 0.9 s.
        assertEquals(BookPlatform.PAGE1_TONES[0], AudioPlayerTest.frequency(Speaker.heard.toByteArray(), 16000), 30);
        // Translation was stored off above, so it stays hidden.
        assertFalse(activity.findViewById(R.id.translate_view).isShown());
        // the catalogue: its header, Unit 1, Lesson 1, Lesson 2, Unit 2, Lesson 3 (pages 5, 6)
        activity.findViewById(R.id.catalog).performClick();
        final RecyclerView catalog = activity.findViewById(R.id.recyclerview);
        // More than five children means that row 5, Lesson 3, is laid out.
        assertTrue(ScreenTry.await(() -> catalog.getChildCount() > 5, 2000));
        catalog.getChildAt(5).performClick();
        ScreenTry.await(() -> false, 100);
        // Lesson 3 starts on page 5, and choosing it hides the catalogue.
        assertEquals("5/8", pageNumber.getText().toString());
        assertFalse(catalog.isShown());
    }

    @Test
    public void theGifTrackOpensItsScreenAndCloseReportsTheReading() throws Exception {
        open(false);
        activity.onPhotoTap(null, 0.5f, 0.2f);
        // 1.5 s lets the 0.9 s first track play to its end, which the report below records.
        ScreenTry.await(() -> false, 1500);
        // Index 2, where a track on the page opens a gif.
        activity.setPage(2);
        final String gif = BookRepository.getInstance().getBookItem(activity, BookPlatform.BOOK_ID).catalogueurl
                .replace("catalogue/" + BookPlatform.BOOK_ID + ".zip", "res/" + BookPlatform.BOOK_ID + "/anim.gif");
        // The gif must be cached before the tap; its URL comes from the same path swap as the
        // mp3's.
        assertTrue(ScreenTry.await(() -> BookRepository.getInstance().getUrlCacheFile(gif).exists(), 5000));
        ScreenTry.await(() -> false, 300);
        activity.onPhotoTap(null, 0.5f, 0.2f);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifActivity.class.getName(), started.getComponent().getClassName());
        // The gif URL reaches GifActivity as the gif_url extra.
        assertEquals(gif, started.getStringExtra("gif_url"));
        // a video's end clears the track's translation
        assertTrue(activity.findViewById(R.id.translate_view).isShown());
        EventBus.getDefault().post(new VideoEvent());
        // The translation is already hidden by the time post returns.
        assertFalse(activity.findViewById(R.id.translate_view).isShown());
        // Closing the activity posts the reading report checked below.
        controller.pause().stop().destroy();
        SdkEvent record = events.get(events.size() - 1);
        // Code 1 carries the book that was read.
        assertEquals(1, record.code);
        assertEquals(BookPlatform.BOOK_ID, record.bookread.bookid);
        // the first track was heard to its end, 0.9 s
        List<?> heard = (List<?>) posted.get(posted.size() - 2);
        // The list of heard tracks is the second-last post, and its first track has id "1".
        assertEquals("1", ((ClickTrackInfo) heard.get(0)).getWordId());
        // Its duration is within 0.1 s of the 0.9 s that was heard.
        assertEquals(0.9f, ((ClickTrackInfo) heard.get(0)).getDurations().get(0), 0.1f);
        // The last post records where reading stopped.
        CloseInfo close = (CloseInfo) posted.get(posted.size() - 1);
        assertEquals("Unit 1", close.unit);
        assertEquals("Lesson 2", close.title);
        assertEquals(3, close.pageIndex);
    }

    @Test
    public void theVideoScreenPostsVideoEventAtItsEnd() throws Exception {
        // the sample book's 3 s mp3 stands for a video
        String url = BookPlatform.start().baseUrl() + "/res/" + BookPlatform.BOOK_ID + "/p1.mp3";
        // The URL goes in as the video_url extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoVideoActivity.class).putExtra("video_url", url);
        ExoVideoActivity video = Robolectric.buildActivity(ExoVideoActivity.class, intent).setup().get();
        // When playback ends, the activity posts a VideoEvent and finishes itself.
        assertTrue(ScreenTry.await(() -> !posted.isEmpty() && posted.get(posted.size() - 1) instanceof VideoEvent, 10000));
        assertTrue(video.isFinishing());
    }

    @Test
    public void aBookMarkedForUpdateIsDownloadedAgain() throws Exception {
        BookList.Item item = BookRepository.getInstance().getBookItem(RuntimeEnvironment.getApplication(), BookPlatform.BOOK_ID);
        java.io.File catalogue = BookRepository.getInstance().getUrlCacheFile(item.catalogueurl);
        catalogue.getParentFile().mkdirs();
        // Written to the catalogue URL's cache file, so the activity reads this catalogue and
        // answers its booktype with a dialog.
        java.nio.file.Files.write(catalogue.toPath(), "{\"bookaudio\":{\"booktype\":\"fake\"},\"bookpage\":[{}]}".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClickReadActivity.class).putExtra(ClickReadActivity.ARG_BOOK, item);
        activity = Robolectric.buildActivity(ClickReadActivity.class, intent).setup().get();
        assertTrue(ScreenTry.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 5000));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Accepting the dialog finishes the activity, posts code 4 and starts a download that
        // reaches state 2.
        assertTrue(ScreenTry.await(() -> activity.isFinishing(), 1000));
        assertEquals(4, events.get(events.size() - 1).code);
        assertTrue(ScreenTry.await(() -> BookRepository.getInstance().getDownloadState(BookPlatform.BOOK_ID) == 2, 10000));
    }

    @Test
    public void aPageWithoutTracksOpensAndTaps() throws Exception {
        BookList.Item item = BookRepository.getInstance().getBookItem(RuntimeEnvironment.getApplication(), BookPlatform.BOOK_ID);
        java.io.File catalogue = BookRepository.getInstance().getUrlCacheFile(item.catalogueurl);
        catalogue.getParentFile().mkdirs();
        // One empty page and one empty audio item, so the book has no tracks.
        java.nio.file.Files.write(catalogue.toPath(), "{\"bookaudio\":{\"bookitem\":[{}]},\"bookpage\":[{}]}".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClickReadActivity.class).putExtra(ClickReadActivity.ARG_BOOK, item);
        activity = Robolectric.buildActivity(ClickReadActivity.class, intent).setup().get();
        final TextView number = activity.findViewById(R.id.page_number_view);
        // The label shows a single page.
        assertTrue(ScreenTry.await(() -> "1/1".equals(number.getText().toString()), 5000));
        ScreenTry.await(() -> false, 300);
        // A tap on a page without tracks; the test passes as long as nothing throws.
        activity.onPhotoTap(null, 0.5f, 0.2f);
    }

    @Test
    public void fullScreenTellsTheBarsAsTheSystemShowsThem() {
        final List<Boolean> visible = new ArrayList<>();
        Activity screen = Robolectric.setupActivity(Activity.class);
        // The helper calls back with whether the bars show: false for the hide-navigation flag and
        // true for a flag of 0.
        new FullScreenHelper(screen, 3, 3, visible::add);
        screen.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        screen.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        assertEquals(java.util.Arrays.asList(false, true), visible);
    }

    /** The reader says something for 0.8 s, then is silent for 1.5 s, again and again. */
    static void reader(final boolean voice) {
        // A one-element array lets the anonymous source advance the sample count across calls.
        final long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++, sample[0]++) {
                    // At 16 samples a ms, 36800 samples make 2.3 s: the first 12800 (0.8 s) are
                    // voiced and the remaining 24000 (1.5 s) are silent.
                    long t = sample[0] % 36800;
                    // A sine whose loudness swells and fades with a slower sine, peaking near
                    // 12000; every sample is zero when voice is false.
                    short s = voice && t < 12800 ? (short) (6000 * Math.sin(t * 0.2) * (1 + Math.sin(t * 0.002))) : 0;
                    // Little-endian 16-bit, with the low byte first.
                    data[offset + 2 * i] = (byte) s;
                    data[offset + 2 * i + 1] = (byte) (s >> 8);
                }
                // The source always fills the whole request.
                return size;
            }
        });
    }

    @Test
    public void followReadScoresEachTrackAndAverages() throws Exception {
        // Recording permission is granted so that follow read can use the shadow recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        reader(true);
        open(false);
        activity.findViewById(R.id.follow_read).performClick();
        // Follow read first shows its tip.
        assertTrue(activity.findViewById(R.id.test_tip_layout).isShown());
        activity.findViewById(R.id.start_read).performClick();
        final View result = activity.findViewById(R.id.test_result_layout);
        // Up to 20 s for all three tracks to be read and scored.
        assertTrue(ScreenTry.await(() -> result.isShown(), 20000));
        SdkEvent evaluation = events.get(events.size() - 1);
        // Code 5 is the evaluation, with one entry for each track.
        assertEquals(5, evaluation.code);
        assertEquals(3, evaluation.evaluation.trackinfo.size());
        int sum = 0;
        for (com.velvalix.booksdk.bean.Record.TrackinfoBean track : evaluation.evaluation.trackinfo) {
            int score = Integer.parseInt(track.score);
            assertTrue(score > 0 && score <= 100);
            sum += score;
        }
        // Integer division truncates the average, so scores summing to 250 give 83.
        String average = String.valueOf(sum / 3);
        assertEquals(average, evaluation.evaluation.total_score);
        assertEquals(average, ((TextView) activity.findViewById(R.id.result_score)).getText().toString());
        activity.findViewById(R.id.result_share).performClick();
        // Sharing posts code 3 together with the total score.
        assertEquals(3, events.get(events.size() - 1).code);
        assertEquals(average, events.get(events.size() - 1).score);
    }

    @Test
    public void followReadWithoutVoiceAsksAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        reader(false);
        open(false);
        activity.findViewById(R.id.follow_read).performClick();
        activity.findViewById(R.id.start_read).performClick();
        final TextView voice = activity.findViewById(R.id.voice_text);
        // With only silence from the recorder, the activity asks for another reading instead of
        // scoring.
        assertTrue(ScreenTry.await(() -> "请再读一次".equals(voice.getText().toString()), 10000));
        assertEquals("没有听到声音", ShadowToast.getTextOfLatestToast());
        // No result is shown.
        assertFalse(activity.findViewById(R.id.test_result_layout).isShown());
    }
}
