/*
 * Builds its view in code, sets the url and starts it at once; the screen stays until the video
 * ends or is tapped.
 */
package com.velvalix.booksdk.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.velvalix.booksdk.event.VideoEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a track's video ("video_url") with the platform's VideoView, for old systems; a tap or the
 * video's end closes it, and the end posts a VideoEvent.
 */
public class VideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        VideoView video = new VideoView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, the video's own height,
        // centred.
        root.addView(video, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(root);
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only completion posts the event; a tap closes the screen without it.
                EventBus.getDefault().post(new VideoEvent());
                finish();
            }
        });
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
        video.start();
    }
}
