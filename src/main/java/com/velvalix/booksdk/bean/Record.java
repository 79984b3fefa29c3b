package com.velvalix.booksdk.bean;

import java.util.List;

/**
 * The records the screens hand to the host: a reading session and a follow-read evaluation.
 */
public class Record {

    public static class BookreadBean {
        public String bookid;
        public String duration;
        public String playtime;
    }

    public static class EvaluationBean {
        public String bookid;
        public String page;
        public String total_score;
        public List<TrackinfoBean> trackinfo;
    }

    public static class TrackinfoBean {
        public int trackid;
        public String track_text;
        public String score;
        public String url;
    }
}
