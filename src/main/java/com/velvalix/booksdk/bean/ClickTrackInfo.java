/*
 * Records the durations of each tap on one track of a book. equals and hashCode use only the book
 * and word ids, so a set or map keeps one entry per track however its durations change.
 */
package com.velvalix.booksdk.bean;

import java.util.List;

/**
 * How long each tap of one track was heard; equal by book and word (track) id.
 */
public class ClickTrackInfo {
    private String bookId;
    private String wordId;
    private List<Float> durations;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getWordId() {
        return wordId;
    }

    public void setWordId(String wordId) {
        this.wordId = wordId;
    }

    public List<Float> getDurations() {
        return durations;
    }

    public void setDurations(List<Float> durations) {
        this.durations = durations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClickTrackInfo)) {
            return false;
        }
        ClickTrackInfo that = (ClickTrackInfo) o;
        // String.valueOf maps null to "null", so two null ids compare equal without a separate
        // null check.
        return String.valueOf(bookId).equals(String.valueOf(that.bookId))
                && String.valueOf(wordId).equals(String.valueOf(that.wordId));
    }

    @Override
    public int hashCode() {
        // Uses the same two ids as equals, with null also becoming "null", so equal objects hash
        // alike; for example book "7" and word "3" hash the string "7/3".
        return (bookId + "/" + wordId).hashCode();
    }
}
