package com.velvalix.booksdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's catalogue (book.json): its audio items by unit and its pages with their tracks.
 */
public class Book {
    public BookAudio bookaudio;
    public ArrayList<BookPage> bookpage;
    public Object wxshare;

    public static class BookAudio {
        public String bookname;
        public String subtitle;
        public String itemname;
        public String booktype;
        public String thumb_url;
        public List<BookItem> bookitem;
    }

    /** One entry of the catalogue; header rows are made by the screens. */
    public static class BookItem {
        public int id;
        public String unit;
        public String title;
        public int page;
        public int[] pageindex;
        public boolean clickread;
        public String mp3name;
        public String mp3url;
        public String mp3url_hiq;
        public boolean isHeader;
        public boolean isChecked;
    }

    public static class BookPage {
        public String page_name;
        public String page_url;
        public ArrayList<TrackInfo> track_info;
        public boolean isResourcePrepared;
    }

    /** A tapable area of a page with its text and its span of the page's mp3, in seconds. */
    public static class TrackInfo implements Comparable<TrackInfo> {
        public int track_id;
        public float track_left;
        public float track_top;
        public float track_right;
        public float track_bottom;
        public float track_austart;
        public float track_auend;
        public String track_txt;
        public String track_genre;
        public String mp3name;
        public String mp3url;
        public String mp3url_hiq;
        public String extend_type;
        public String extend_url;
        public int pageIndex;
        public String score;
        public List<String> words;
        public List<String> scores;
        public String filePath;
        public String fileUrl;

        @Override
        public int compareTo(TrackInfo other) {
            return track_id < other.track_id ? -1 : (track_id == other.track_id ? 0 : 1);
        }

        @Override
        public String toString() {
            return "[" + track_id + " " + track_txt + "]";
        }
    }
}
