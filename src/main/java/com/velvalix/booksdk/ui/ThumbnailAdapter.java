/*
 * Shows one numbered thumbnail per book page in a RecyclerView and marks the activity's current
 * page. Each image is looked up in three places in turn and loaded with Glide, with a default
 * drawable as placeholder and on error. Tapping a thumbnail tells the activity to switch to that
 * page, using the adapter position.
 */
package com.velvalix.booksdk.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.Book;

import java.io.File;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ClickReadActivity activity;
        ImageView imageView;
        View selectorView;
        TextView indexView;

        ThumbnailViewHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            this.activity = activity;
            imageView = (ImageView) itemView.findViewById(R.id.image);
            indexView = (TextView) itemView.findViewById(R.id.text);
            selectorView = itemView.findViewById(R.id.selector);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the page matches the holder's
                    // current binding rather than the position at creation.
                    ThumbnailViewHolder.this.activity.setPage(getAdapterPosition());
                }
            });
        }
    }

    List<Book.BookPage> pages;
    ClickReadActivity activity;

    ThumbnailAdapter(ClickReadActivity activity, List<Book.BookPage> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.layout_thumbnail_item, parent, false);
        return new ThumbnailViewHolder(itemView, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
        Book.BookPage bookPage = pages.get(position);
        // Prefer the book's own page file, then the cached download, then the extracted thumbnail
        File thumbFile = BookRepository.getInstance().getBookResourceFile(activity.bookId, bookPage.page_name);
        if (!thumbFile.exists()) {
            thumbFile = BookRepository.getInstance().getUrlCacheFile(bookPage.page_url);
        }
        // The thumbnail path is passed to Glide even when that file is missing too, in which case
        // the error drawable is shown.
        if (!thumbFile.exists()) {
            thumbFile = BookRepository.getInstance().getThumbFile(activity.bookId, bookPage.page_name);
        }
        Glide.with(activity).load(thumbFile)
                .placeholder(R.drawable.default_thumbnail)
                .error(R.drawable.default_thumbnail)
                .into(thumbnailViewHolder.imageView);
        // Only the row equal to activity.getCurrent() shows the selector, so the mark moves only
        // when rows are rebound after the current page changes.
        thumbnailViewHolder.selectorView.setVisibility(activity.getCurrent() == position ? View.VISIBLE : View.GONE);
        // Labels are 1-based: position 0 shows 1.
        thumbnailViewHolder.indexView.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
