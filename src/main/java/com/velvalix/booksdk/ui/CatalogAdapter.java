/*
 * Feeds a RecyclerView with a book's catalogue: a fixed header row with a close button, followed
 * by one row per catalogue entry. Each entry is drawn either as a unit heading or as a clickable
 * title with its page number, chosen by the entry's isHeader flag. Taps on the close button and on
 * entries are forwarded to the ClickReadActivity given at construction.
 */
package com.velvalix.booksdk.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.Book;

import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holder for position 0 only; its close button calls the activity's onCloseCatalog when an
     * activity is set.
     */
    private static class CatalogHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView closeButton;

        public CatalogHeaderHolder(View view, ClickReadActivity activity) {
            super(view);
            closeButton = (ImageView) view.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(this);
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity != null) {
                activity.onCloseCatalog();
            }
        }

        public ClickReadActivity activity;
    }

    public static class SectionHolder extends RecyclerView.ViewHolder {
        public TextView sectionView;

        public SectionHolder(View itemView) {
            super(itemView);
            sectionView = (TextView) itemView.findViewById(R.id.section_name);
        }
    }

    /**
     * Keeps the entry it was last bound to, so a click reports whatever entry the recycled view
     * currently shows.
     */
    public static class CatalogItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public TextView pageView;
        public Book.BookItem item;
        ClickReadActivity activity;

        public CatalogItemHolder(View itemView, ClickReadActivity activity) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.audio_name);
            pageView = (TextView) itemView.findViewById(R.id.audio_page);
            itemView.setOnClickListener(this);
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity != null) {
                activity.onItemClick(item);
            }
        }
    }

    protected ClickReadActivity activity;
    private List<Book.BookItem> items;

    protected CatalogAdapter(ClickReadActivity activity, List<Book.BookItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // One extra row is added for the header, so a null or empty list still shows the header
        // alone; for example, 5 entries give 6 rows.
        return items != null ? items.size() + 1 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View types follow getItemViewType: 0 is the header, 1 a unit heading, and 2 a catalogue
        // entry.
        if (viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_catalog_header, parent, false);
            holder = new CatalogHeaderHolder(headerView, activity);
        } else if (viewType == 1) {
            View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_click_read_catalog_header, parent, false);
            holder = new SectionHolder(sectionView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_click_read_catalog_item, parent, false);
            holder = new CatalogItemHolder(itemView, activity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder needs no binding. Other rows read items at position - 1 to skip past
        // the header.
        if (holder instanceof SectionHolder) {
            SectionHolder sectionHolder = (SectionHolder) holder;
            Book.BookItem item = items.get(position - 1);
            sectionHolder.sectionView.setText(item.unit);
        } else if (holder instanceof CatalogItemHolder) {
            CatalogItemHolder itemHolder = (CatalogItemHolder) holder;
            Book.BookItem item = items.get(position - 1);
            itemHolder.nameView.setText(item.title);
            // The page label has the form 第N页; for example, page 12 shows as 第12页.
            itemHolder.pageView.setText("第" + item.page + "页");
            // Stored so that the holder's onClick passes this bound entry to the activity.
            itemHolder.item = item;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // position 0 is the catalog header; the rest map to items shifted by one
        return position == 0 ? 0 : (items.get(position - 1).isHeader ? 1 : 2);
    }

}
