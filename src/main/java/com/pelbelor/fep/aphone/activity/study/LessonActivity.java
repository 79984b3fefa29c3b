/*
 * Shows one line about a lesson: launch puts the lesson entity, the mode and a PK uid in the
 * intent, and onCreate reads them back into a TextView.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;

/** The lesson screen LessonNavigator opens: shows the lesson, the mode and the PK student. */
public class LessonActivity extends BaseActivity {
    public static void launch(Context context, LessonEntity lesson, int mode, long uid) {
        context.startActivity(new Intent(context, LessonActivity.class)
                .putExtra("lesson", lesson).putExtra("mode", mode).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LessonEntity lesson = (LessonEntity) getIntent().getSerializableExtra("lesson");
        long uid = getIntent().getLongExtra("uid", 0);
        TextView text = new TextView(this);
        // A uid of 0, which is also the default when the extra is absent, drops the PK part. For
        // example, lesson 7, mode 2 and uid 0 give "关卡 7 模式 2".
        text.setText("关卡 " + lesson.lesson_id + " 模式 " + getIntent().getIntExtra("mode", 0)
                + (uid == 0 ? "" : " PK " + uid));
        setContentView(text);
    }
}
