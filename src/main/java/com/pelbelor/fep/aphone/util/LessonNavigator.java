package com.pelbelor.fep.aphone.util;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.study.LessonActivity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;

/** Opens a lesson in a mode (3: PK with another student, 4: PK on one's own profile). */
public class LessonNavigator {
    private Context context;

    public LessonNavigator(Context context) {
        this.context = context;
    }

    public void startLesson(LessonEntity lesson, int mode) {
        startLessonWithUser(lesson, mode, 0);
    }

    public void startLessonWithUser(LessonEntity lesson, int mode, long uid) {
        LessonActivity.launch(context, lesson, mode, uid);
    }

    public void release() {
        context = null;
    }
}
