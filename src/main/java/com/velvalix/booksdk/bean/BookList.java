/*
 * Holds the platform's grouped book list: groups contain grades, and each grade lists its books as
 * Items. Item is Parcelable, so one book can be passed inside an Intent or Bundle. Its Parcel
 * constructor and writeToParcel must handle the same fields in the same order.
 */
package com.velvalix.booksdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Books grouped as booklist → grade → section, as the platform lists them.
 */
public class BookList {
    public List<Group> booklist;

    public static class Group {
        public List<Grade> grade;
    }

    public static class Grade {
        public String name;
        public List<Item> section;
    }

    public static class Item implements Parcelable {
        public String bookid;
        public String bookname;
        public String subtitle;
        public String itemname;
        public String icon;
        public String catalogueurl;
        public String downloadurl;
        public String clicktype;
        public boolean hiq;
        public boolean evaluation;

        /**
         * Makes an empty Item whose public fields are filled in by assignment.
         */
        public Item() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. If a field is added or
         * reordered on only one side, every later field picks up a neighbour's value.
         */
        protected Item(Parcel in) {
            bookid = in.readString();
            bookname = in.readString();
            subtitle = in.readString();
            itemname = in.readString();
            icon = in.readString();
            catalogueurl = in.readString();
            downloadurl = in.readString();
            clicktype = in.readString();
            hiq = in.readByte() != 0;
            evaluation = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(bookid);
            dest.writeString(bookname);
            dest.writeString(subtitle);
            dest.writeString(itemname);
            dest.writeString(icon);
            dest.writeString(catalogueurl);
            dest.writeString(downloadurl);
            dest.writeString(clicktype);
            // Each boolean is sent as one byte, 1 or 0. The reader treats any non-zero byte as
            // true.
            dest.writeByte((byte) (hiq ? 1 : 0));
            dest.writeByte((byte) (evaluation ? 1 : 0));
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        /**
         * Android finds this static field by name to rebuild Items from a Parcel. newArray lets
         * arrays of Items be unparcelled.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
