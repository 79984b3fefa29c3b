/*
 * Builds its view in code: a centred image on a dim backdrop, which Glide loads from the cached
 * copy when one exists and otherwise from the encoded url.
 */
package com.velvalix.booksdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.tool.Utils;

import java.io.File;

/**
 * Shows a track's animated gif ("gif_url", width/height "gif_ratio") over the page, from the url
 * cache the page's resources were fetched into, else from the network; a tap closes it.
 */
public class GifActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        ImageView image = new ImageView(this);
        float ratio = getIntent().getFloatExtra("gif_ratio", 1f);
        // Four fifths of the screen width: with 1080 pixels and ratio 2 the image is 864 by 432,
        // and a non-positive ratio gives a square.
        int width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        root.addView(image, new FrameLayout.LayoutParams(width, (int) (width / (ratio > 0 ? ratio : 1f)), Gravity.CENTER));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(root);
        String url = getIntent().getStringExtra("gif_url");
        // The cache is looked up by the raw url, while the network load uses the encoded url so
        // spaces and non-ASCII characters are valid.
        File cache = BookRepository.getInstance().getUrlCacheFile(url);
        if (cache.exists()) {
            Glide.with(this).load(cache).asGif().into(image);
        } else {
            Glide.with(this).load(Utils.encodeString(url)).asGif().into(image);
        }
    }
}
