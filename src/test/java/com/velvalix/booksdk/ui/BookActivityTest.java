/*
 * Opens BookActivity on the sample book through an Intent and drives it by clicks on list rows,
 * control views and menu items. It checks the sound heard in Speaker.heard (32 bytes a ms), the
 * player's state and the SdkEvents posted on EventBus. open must run first in each test, because
 * it starts the SDK, builds the activity and waits until the list has rows. Rows are read by
 * position: 0 is Unit 1, 1 is Lesson 1, 2 is Lesson 2, 3 is Unit 2 and 4 is Lesson 3. tearDown
 * unregisters the test from EventBus and releases the activity's player.
 */
package com.velvalix.booksdk.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.event.SdkEvent;

import android.support.v7.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bookplatform.BookPlatform;

/** The sample book's list: Unit 1 (Lesson 1 on p1.mp3, three tones; Lesson 2), Unit 2 (Lessons 3, 4). */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    /**
     * Every SdkEvent posted while the test is registered, in order; the trial test reads them by
     * index.
     */
    final List<SdkEvent> events = new ArrayList<>();
    BookActivity activity;
    RecyclerView list;

    @Subscribe
    public void onEvent(SdkEvent event) {
        events.add(event);
    }

    /**
     * trial, section and mode go into the Intent extras exactly as given, nulls included.
     */
    void open(boolean trial, String section, String mode) throws Exception {
        ScreenTry.initSdk();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class);
        intent.putExtra(BookActivity.ARG_BOOK_ID, BookPlatform.BOOK_ID).putExtra(BookActivity.ARG_EXP_MODE, trial)
                .putExtra(BookActivity.ARG_SECTION, section).putExtra(BookActivity.ARG_MODE, mode);
        activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.list);
        // At least three rows must be laid out before the tests click by child index.
        assertTrue(ScreenTry.await(() -> list.getAdapter() != null && list.getChildCount() >= 3, 10000));
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        activity.getAudioPlayer().release();
        // Runs the looper for 300 ms so that release can finish before the next test.
        ScreenTry.await(() -> false, 300);
    }

    @Test
    public void listsTheUnitsAndPlaysOnInContinueMode() throws Exception {
        open(false, null, null);
        assertEquals("Unit 1", text(list, 0, R.id.section_name));
        assertEquals("Lesson 1", text(list, 1, R.id.audio_name));
        assertEquals("Unit 2", text(list, 3, R.id.section_name));

        list.getChildAt(1).performClick();
        final TextView current = activity.findViewById(R.id.audio_current);
        // More than 500 ms of sound shows that the click started Lesson 1.
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 500, 5000));
        // The current-time label has left its placeholder text once playback is under way.
        assertNotEquals("-:-", current.getText().toString());
        // pause and resume on the same row
        ScreenTry.await(() -> false, 400);
        // A second click on the playing row pauses it, which shows as state 2.
        list.getChildAt(1).performClick();
        ScreenTry.await(() -> false, 300);
        assertEquals(2, activity.getAudioPlayer().getPlayState());
        // Resumes playback, so the mode presses below happen while Lesson 1 is playing.
        activity.findViewById(R.id.audio_playpause).performClick();
        // normal -> repeat -> continue: after Lesson 1 comes Lesson 2
        activity.findViewById(R.id.audio_mode).performClick();
        activity.findViewById(R.id.audio_mode).performClick();
        // Lesson 1 lasts 3 s, so within 6 s continue mode must have moved the play mark on to row
        // 2.
        assertTrue(ScreenTry.await(() -> list.getChildAt(2).findViewById(R.id.audio_play_mark).isShown(), 6000));
        assertFalse(list.getChildAt(1).findViewById(R.id.audio_play_mark).isShown());
    }

    @Test
    public void abRepeatLoopsBetweenItsPoints() throws Exception {
        // a section without a mode plays at once, in normal mode
        open(false, "Lesson 1", null);
        // More than 300 ms of sound shows that the section started without any click.
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 300, 3000));
        // A now, B two seconds on (the least distance): the 3 s lesson never ends
        activity.findViewById(R.id.audio_ab_mode).performClick();
        activity.findViewById(R.id.audio_ab_mode).performClick();
        // 6000 ms is twice the lesson's length, so sound that goes on past it shows the A-B loop
        // is holding playback.
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 6000, 8000));
        assertEquals(3, activity.getAudioPlayer().getPlayState());
        // a third press ends the loop, and the lesson plays to its end
        activity.findViewById(R.id.audio_ab_mode).performClick();
        // State 1 is the one reported at the end of playback.
        assertTrue(ScreenTry.await(() -> activity.getAudioPlayer().getPlayState() == 1, 4000));
    }

    @Test
    public void trialLocksFromTheThirdLessonAndTheMenuDownloadsAndShares() throws Exception {
        // Registered before open so that events from the start are caught.
        EventBus.getDefault().register(this);
        // a locked section asked for in a mode: the dialog, no controls
        open(true, "Lesson 3", "连续播放");
        assertNull(activity.findViewById(R.id.audio_mode));
        // The locked Lesson 3 row is drawn in grey, 0xffAAAAAA.
        assertEquals(0xffAAAAAA, ((TextView) list.getChildAt(4).findViewById(R.id.audio_name)).getCurrentTextColor());
        list.getChildAt(4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Button -1 is the dialog's positive button, and the short wait lets its click run.
        ScreenTry.await(() -> false, 100);
        // Nothing was played after the dialog.
        assertEquals(0, Speaker.heard.size());
        assertEquals(2, events.get(0).code);
        assertEquals("tape", events.get(0).type);
        // Menu item 100 posts a code-3 event whose wxshare map carries the book's title.
        shadowOf(activity).clickMenuItem(100);
        assertEquals(3, events.get(1).code);
        assertEquals("Sample Book", ((java.util.Map<?, ?>) events.get(1).wxshare).get("title"));
        // The feedback view posts code 0.
        activity.findViewById(R.id.feedback).performClick();
        assertEquals(0, events.get(2).code);
        // on mobile data the download asks first
        download();
        // The test waits for download state 2 as the finished download, which also posts code 4.
        assertTrue(ScreenTry.await(() -> BookRepository.getInstance().getDownloadState(BookPlatform.BOOK_ID) == 2, 10000));
        assertEquals(4, events.get(3).code);
        download();
        // A second download of a finished book posts no event, only the toast checked next.
        assertEquals(4, events.size());
        assertEquals("这本书已下载", ShadowToast.getTextOfLatestToast());
    }

    void download() throws Exception {
        // Menu item 99 opens a dialog, and its positive button is pressed on the next line.
        shadowOf(activity).clickMenuItem(99);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        ScreenTry.await(() -> false, 100);
    }

    /**
     * Reads a TextView of a row by child index, so that row must already be laid out.
     */
    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
