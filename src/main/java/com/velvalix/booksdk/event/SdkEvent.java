package com.velvalix.booksdk.event;

import android.app.Activity;

import com.velvalix.booksdk.bean.Record;

/**
 * What the screens tell the host on EventBus. code: 0 feedback, 1 read record, 2 purchase,
 * 3 share, 4 download, 5 follow-read evaluation.
 */
public class SdkEvent {
    public int code;
    public String bookId;
    public String type;
    public int online;
    public String page;
    public String score;
    public String imgFilePath;
    public Object wxshare;
    public Activity activity;
    public Record.BookreadBean bookread;
    public Record.EvaluationBean evaluation;

    public SdkEvent(int code) {
        this.code = code;
    }
}
