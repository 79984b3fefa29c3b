package com.velvalix.booksdk.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvalix.booksdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bookplatform.BookPlatform;

/** The sample book's list: Unit 1 (Lesson 1 on p1.mp3, three tones; Lesson 2), Unit 2 (Lessons 3, 4). */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    @Test
    public void listsTheUnitsAndPlaysOnInContinueMode() throws Exception {
        ScreenTry.initSdk();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class);
        intent.putExtra(BookActivity.ARG_BOOK_ID, BookPlatform.BOOK_ID);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(ScreenTry.await(() -> list.getAdapter() != null && list.getChildCount() >= 5, 10000));
        assertEquals("Unit 1", text(list, 0, R.id.section_name));
        assertEquals("Lesson 1", text(list, 1, R.id.audio_name));
        assertEquals("Unit 2", text(list, 3, R.id.section_name));

        list.getChildAt(1).performClick();
        final TextView current = activity.findViewById(R.id.audio_current);
        assertTrue(ScreenTry.await(() -> Speaker.heard.size() / 32 > 500, 5000));
        assertNotEquals("-:-", current.getText().toString());
        // pause and resume on the same row
        ScreenTry.await(() -> false, 400);
        list.getChildAt(1).performClick();
        ScreenTry.await(() -> false, 300);
        assertEquals(2, activity.getAudioPlayer().getPlayState());
        activity.findViewById(R.id.audio_playpause).performClick();
        // normal -> repeat -> continue: after Lesson 1 comes Lesson 2
        activity.findViewById(R.id.audio_mode).performClick();
        activity.findViewById(R.id.audio_mode).performClick();
        assertTrue(ScreenTry.await(() -> list.getChildAt(2).findViewById(R.id.audio_play_mark).isShown(), 6000));
        assertFalse(list.getChildAt(1).findViewById(R.id.audio_play_mark).isShown());
        activity.getAudioPlayer().release();
        ScreenTry.await(() -> false, 300);
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
