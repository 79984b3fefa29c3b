/*
 * Fills a verification-code field from an incoming text message. Once it is registered as a
 * ContentObserver, each change triggers onChange, which queries the SMS inbox. onChange reads only
 * the newest message from the last ten minutes and, if that message contains the app's message_reg
 * string, writes its last four-digit run into the EditText.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zhl.common.utils.LogUtil;

public class SmsCodeObserver extends ContentObserver {
    private Activity hostActivity = null;
    private EditText codeEditText = null;
    public static final String SMS_INBOX_URI = "content://sms/inbox";

    public SmsCodeObserver(Activity activity, Handler handler, EditText codeEditText) {
        super(handler);
        this.hostActivity = activity;
        this.codeEditText = codeEditText;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        ContentResolver contentResolver = hostActivity.getContentResolver();
        String[] projection = {"body"};
        // The date column is in milliseconds, so this keeps messages from the last 600000 ms.
        String selection = " date >  " + (System.currentTimeMillis() - 10 * 60 * 1000);
        Cursor cursor = null;
        // Any exception from the query or the read, for example a SecurityException when SMS read
        // permission is missing, is swallowed, and the field is left unchanged.
        try {
            cursor = contentResolver.query(Uri
                    .parse(SMS_INBOX_URI), projection, selection, null,
                    "date desc");
            if (null == cursor) {
                return;
            }
            if (cursor != null) {
                // With date desc ordering, only the most recent matching message is examined.
                if (cursor.moveToFirst()) {
                    String body = cursor.getString(cursor
                            .getColumnIndex("body"));
                    if (body != null && body.contains(OwnApplicationLike.getAppContext().getResources().getString(R.string.message_reg))) {
                        LogUtil.e("k_u", "读取短信成功！");
                        Pattern pattern = Pattern.compile("\\d{4}");
                        // 是否包含规则的字符串
                        Matcher matcher = pattern.matcher(body);
                        // Each match replaces the field's text, so the last match remains. "1234
                        // and 5678" leaves 5678, and "123456" yields only 1234.
                        while (matcher.find()) {
                            codeEditText.setText("");
                            codeEditText.append(matcher.group());
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
