/*
 * Builds one full-width surface, sized from the given ratio and centred on black. The player made
 * in onCreate plays the url once and is released in onDestroy.
 */
package com.velvalix.booksdk.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velvalix.booksdk.event.VideoEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a track's video ("video_url", width/height "video_size") with ExoPlayer on a surface; a tap
 * or the video's end closes it, and the end posts a VideoEvent.
 */
public class ExoVideoActivity extends Activity {
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        SurfaceView surface = new SurfaceView(this);
        // Width over height; a missing or non-positive ratio falls back to 16:9, so on a
        // 1080-pixel-wide screen the surface is 607 pixels tall.
        final float ratio = getIntent().getFloatExtra("video_size", 16 / 9f);
        int width = getResources().getDisplayMetrics().widthPixels;
        root.addView(surface, new FrameLayout.LayoutParams(width, (int) (width / (ratio > 0 ? ratio : 16 / 9f)), Gravity.CENTER));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(root);
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the natural end posts the event; closing by tap finishes without it.
                if (state == Player.STATE_ENDED) {
                    EventBus.getDefault().post(new VideoEvent());
                    finish();
                }
            }
        });
        // The url is parsed as given, without encoding.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(getIntent().getStringExtra("video_url"))));
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
