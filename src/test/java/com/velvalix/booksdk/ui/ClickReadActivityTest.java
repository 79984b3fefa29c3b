package com.velvalix.booksdk.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velvalix.booksdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bookplatform.BookPlatform;

@RunWith(RobolectricTestRunner.class)
public class ClickReadActivityTest {
    BookPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = ScreenTry.initSdk();
    }

    @Test
    public void opensTheBook() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClickReadActivity.class);
        intent.putExtra(ClickReadActivity.ARG_BOOK_ID, BookPlatform.BOOK_ID);
        intent.putExtra(ClickReadActivity.ARG_EVAL, true);
        ActivityController<ClickReadActivity> controller = Robolectric.buildActivity(ClickReadActivity.class, intent).setup();
        final ClickReadActivity activity = controller.get();
        final TextView page = activity.findViewById(R.id.page_number_view);
        assertTrue(ScreenTry.await(() -> "1/8".equals(page.getText().toString()), 10000));
        System.out.println("page " + page.getText());
    }
}
