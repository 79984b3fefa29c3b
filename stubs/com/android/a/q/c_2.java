/*
 * Stand-in for the download progress listener of the app's Volley download library: what the
 * dubbing pipeline implements.
 */
package com.android.a.q;

public interface c_2 {
    /**
     * Progress of a download: done once the whole file is written.
     */
    void a(boolean done, long soFar, long total);
}
