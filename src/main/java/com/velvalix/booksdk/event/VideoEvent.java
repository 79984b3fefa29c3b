package com.velvalix.booksdk.event;

/**
 * A track's video has played to its end.
 */
public class VideoEvent {
}
