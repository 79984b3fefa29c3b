/*
 * Overlay built in code as a centred vertical stack of a message label and a reload button. It
 * stays hidden until showLoading or showError makes it visible, and hideLoading hides it again.
 * Both show calls go through show, which sets the text and shows the button only for errors.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbelor.asyy.aphone.R;

/**
 * An overlay over a screen's content while it loads: a message, or an error with a reload button
 * that calls the reload listener.
 */
public class RequestLoadingView extends LinearLayout {
    public interface OnReloadListener {
        void onReload();
    }

    private final TextView messageText;
    private final Button reloadButton;
    private OnReloadListener reloadListener;

    public RequestLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Because the overlay is clickable, it consumes touches, so views beneath it can't be
        // pressed while it is shown.
        setClickable(true);
        messageText = new TextView(context);
        addView(messageText);
        reloadButton = new Button(context);
        reloadButton.setText(R.string.reload);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, pressing the button does nothing.
                if (reloadListener != null) {
                    reloadListener.onReload();
                }
            }
        });
        addView(reloadButton);
        // Starts hidden, so it covers nothing until a show call.
        setVisibility(GONE);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        reloadListener = listener;
    }

    public void showLoading(String message) {
        show(message, false);
    }

    public void showError(String message) {
        show(message, true);
    }

    public void hideLoading() {
        setVisibility(GONE);
    }

    private void show(String message, boolean error) {
        messageText.setText(message);
        reloadButton.setVisibility(error ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }
}
