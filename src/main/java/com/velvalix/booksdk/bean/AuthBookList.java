package com.velvalix.booksdk.bean;

import java.util.List;

/**
 * The session check's answer: the authorised books, each with its deadline (unix seconds).
 */
public class AuthBookList {
    public List<BooksItem> books;

    public static class BooksItem {
        public String bookid;
        public String powertime;
    }
}
