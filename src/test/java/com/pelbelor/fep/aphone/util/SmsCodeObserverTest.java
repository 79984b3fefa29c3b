/*
 * Checks that SmsCodeObserver, on a change notification, reads the inbox through a content
 * provider registered under the "sms" authority and copies a code from the newest message into an
 * EditText. Inbox serves the static message list as a cursor. codeAfter fills that list, builds an
 * activity and a field preset to "none", and fires onChange directly, so the returned text shows
 * whether the observer wrote anything.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeObserverTest {
    /** The inbox: its messages newest first. */
    public static class Inbox extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test see one list; the first
         * element is what the observer must treat as the newest message.
         */
        public static final List<String> messages = new ArrayList<>();
        static Cursor last;

        public boolean onCreate() { return true; }

        /**
         * Each message becomes a one-value row, so the cursor only fits a projection of exactly
         * one column, because MatrixCursor rejects rows whose length differs from its column
         * count. Keeping the cursor in last lets a test check that the observer closed it.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String message : messages) {
                cursor.addRow(new Object[]{message});
            }
            return last = cursor;
        }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String codeAfter(String... inbox) {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        // The list is static, so it is cleared here or messages from an earlier call would stay in
        // the inbox.
        Inbox.messages.clear();
        Inbox.messages.addAll(java.util.Arrays.asList(inbox));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        // The preset text lets a test tell a field the observer never touched from one it wrote
        // to.
        field.setText("none");
        new SmsCodeObserver(activity, new Handler(), field).onChange(false);
        return field.getText().toString();
    }

    @Test
    public void putsTheLastCodeOfTheNewestMessageIntoTheField() {
        // The newest message holds the digit runs 1234 and 5678, and the expected 5678 shows the
        // last run wins; 9999 in the older message is never read.
        assertEquals("5678", codeAfter("您的验证码是1234，请在5678前使用", "验证码 9999"));
        assertTrue(Inbox.last.isClosed());
    }

    @Test
    public void onlyTheNewestMessageCountsAndOnlyWithMessageReg() {
        // The newest message here fails the observer's check, so the older 9999 is not used
        // either; an empty inbox also leaves the field unchanged.
        assertEquals("none", codeAfter("your code 1234", "验证码 9999"));
        assertEquals("none", codeAfter());
    }
}
