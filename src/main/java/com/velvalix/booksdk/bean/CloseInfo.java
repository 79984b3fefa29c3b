package com.velvalix.booksdk.bean;

/**
 * Where the reader was when the book was closed: unit, title and the 1-based page.
 */
public class CloseInfo {
    public String unit;
    public String title;
    public int pageIndex;
}
