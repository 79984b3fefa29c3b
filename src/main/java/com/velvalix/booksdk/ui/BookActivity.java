/*
 * Shows one book's audio items as a list under a collapsing, color-tinted header and plays them
 * with seek, AB-repeat and three completion modes. onCreate and onNewIntent call init, which reads
 * the intent extras and runs BookInitTask. The task answers through initTaskDone, which either
 * shows a dialog or calls initUI to load the header image and fill the list. A row tap goes
 * through onPlayItem to playBookItem and the audio player supplied by AbsActivity. The player's
 * callbacks (bufferUpdate, playUpdate, playComplete, playStateChange) then drive the lazily
 * inflated controls and the adapter's playing row. Feedback, read time, purchase, share and
 * download requests leave as SdkEvent posts on the default EventBus.
 */
package com.velvalix.booksdk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.Book.BookItem;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.bean.Record;
import com.velvalix.booksdk.event.SdkEvent;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.Utils;
import com.velvalix.booksdk.view.DividerItemDecoration;
import com.velvalix.booksdk.view.RangeSeekBar;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements InitCallback so BookInitTask can hand back the loaded Book and list item through
 * initTaskDone.
 */
public class BookActivity extends AbsActivity implements BookInitTask.InitCallback {
    /**
     * Intent extra keys read by init: ARG_BOOK holds a parcelable BookList.Item, ARG_EXP_MODE a
     * boolean, and the rest strings.
     */
    public static final String ARG_BOOK = "book";
    public static final String ARG_SECTION = "section";
    public static final String ARG_BOOK_ID = "book_id";
    public static final String ARG_MODE = "mode";
    public static final String ARG_EXP_MODE = "experience_mode";
    public static final String TAG = "BookActivity";
    /**
     * Decides what playComplete does after an item ends; changeMode cycles NORMAL to REPEAT to
     * CONTINUE and back.
     */
    private enum Mode {
        //正常模式，单个语音播放结束后停止
        NORMAL,
        //复读模式，单个语音播放结束后继续播放自身，直到手动点击其他
        REPEAT,
        //连读模式，单个语音播放结束后自动播放下一个
        CONTINUE
    }

    /**
     * Starts as NORMAL and is not reset by init, so the chosen mode carries over to a new intent.
     */
    private Mode mode = Mode.NORMAL;

    /**
     * Set first from ARG_BOOK_ID, then overwritten by item.bookid when a book item extra is
     * present; it keys every repository lookup and posted event.
     */
    private String bookId;
    /**
     * Mode label from the intent; initUI maps "连续播放" to CONTINUE and any other non-null value to
     * REPEAT.
     */
    private String mSelectedMode;
    /**
     * Compared with BookItem.title in initUI to pick the row that starts playing at once.
     */
    private String mSelectedSection;
    /**
     * When true, rows whose id is 2 or more are drawn grey and refuse to play; paySuccess clears
     * it.
     */
    private boolean isExpMode;


    private View mHeader;
    private View mHeaderContent;
    private ImageView mHeaderImage;
    private ImageView expModeView;
    private TextView mHeaderTitle;
    private TextView mHeaderSubtitle;
    /**
     * Both heights are in pixels and feed the header translation and fade in scrollListener.
     */
    private int mHeaderHeight;
    private int mActionBarHeight;

    private Toolbar mToolbar;
    private BookItemAdapter adapter;

    /**
     * Assigned in initTaskDone; initUI reads book.bookaudio, so it must be set before initUI runs.
     */
    private Book book;
    /**
     * Starts as the intent's item and is replaced by the task's item only when the task returns
     * one.
     */
    private BookList.Item item;
    private RecyclerView mRecyclerView;
    /**
     * Time of the last accepted onPlayItem call, used for its 300 ms debounce.
     */
    private long playTime;
    /**
     * Recorded in onCreate and turned into the read duration reported in onDestroy.
     */
    private long openTime;



    /**
     * Last translation applied to the header, kept so repeated scroll callbacks with no change do
     * no work.
     */
    private float translationY;

    /**
     * Moves the header with the first list row, pinning it once only the action-bar height is
     * still showing.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only adapter position 0 gives the anchor; once that row is scrolled off and recycled
            // this is null, and the header keeps its last translation.
            RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(0);
            if (vh == null) {
                return;
            }

            // Example with header 600 and action bar 150: a row top of 600 gives 0, a top of 200
            // gives -400, and a top of 100 is clamped to -450.
            float translation = Math.max(vh.itemView.getTop() - mHeaderHeight, -mHeaderHeight + mActionBarHeight);
            if (translationY == translation) {
                //滚动无变化，不处理
                return;
            }
            translationY = translation;
            mHeader.setTranslationY(translation);

            //该值会根据滚动逐渐从-1变化到0，实现header内容渐入渐出
            float alpha = translation / (mHeaderHeight - mActionBarHeight);
            // With the -400 example the ratio is -400 / 450, about -0.89, so the content alpha is
            // about 0.11; at -450 it reaches 0.
            mHeaderContent.setAlpha(1 + alpha);
        }
    };

    /**
     * Posts a type-0 SdkEvent for this book with type "tape"; online is 0 when the download state
     * is 2 and 1 in every other state.
     */
    private void feedback() {
        int downloadState = BookRepository.getInstance().getDownloadState(bookId);
        SdkEvent event = new SdkEvent(0);
        event.bookId =bookId;
        event.online = downloadState== 2?0:1;
        event.type = "tape";
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start of the reading session, later measured against the time in onDestroy.
        openTime = System.currentTimeMillis();

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //保持屏幕常亮，并可在锁屏上显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        // Both sizes are read before the layout exists so that scrollListener already has its
        // bounds when the first scroll comes.
        mActionBarHeight = Utils.getActionBarHeight(this);

        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.book_header_height);

        setContentView(R.layout.activity_book);

        mToolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(mToolbar);

        mHeader = findViewById(R.id.book_header);
        // Theme color until setHeaderBg replaces it with a color taken from the loaded cover
        // image.
        int color = ContextCompat.getColor(this, R.color.theme_color);
        mHeader.setBackgroundColor(color);
        mHeaderContent = findViewById(R.id.book_header_content);
        mHeaderImage = (ImageView) findViewById(R.id.book_header_image);
        expModeView = (ImageView) findViewById(R.id.exp_mode_flag);
        mHeaderTitle = (TextView) findViewById(R.id.book_header_title);
        mHeaderSubtitle = (TextView) findViewById(R.id.book_header_subtitle);
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
            }
        });


        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mABTimeView = (TextView) findViewById(R.id.audio_ab_time);

        // The same init runs from onNewIntent, so both entry paths load the book in the same way.
        init(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs the full load again with the new extras, so another book can replace the one shown
        // in this instance.
        super.onNewIntent(intent);
        init(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so it stops touching header views after the activity is destroyed.
        mRecyclerView.removeOnScrollListener(scrollListener);

        // Clamps the open time to 0 .. 1,800,000 ms: 45 minutes open reports 1800 seconds, and a
        // clock set backwards reports 0.
        long duration = Math.max(0, Math.min(System.currentTimeMillis() - openTime, 1000*60*30));
        SdkEvent event = new SdkEvent(1);
        event.bookread = new Record.BookreadBean();
        event.bookread.bookid = bookId;
        event.bookread.duration =String.valueOf(duration/1000);//单位秒
        event.bookread.playtime = Utils.formatCurrentTime();
        EventBus.getDefault().post(event);

    }

    /**
     * Reads the extras, shows early title text from the item when one is present, then starts the
     * asynchronous load; catalogue stays null without an item.
     */
    private void init(Intent intent) {
        item = intent.getParcelableExtra(ARG_BOOK);


        mSelectedSection = intent.getStringExtra(ARG_SECTION);

        mSelectedMode = intent.getStringExtra(ARG_MODE);

        isExpMode = intent.getBooleanExtra(ARG_EXP_MODE, false);
        // Shows the trial-mode badge only when the experience flag is set.
        expModeView.setVisibility(isExpMode?View.VISIBLE:View.GONE);

        bookId = intent.getStringExtra(ARG_BOOK_ID);
        String catalogue = null;

        if(item!=null){
            bookId = item.bookid;
            catalogue = item.catalogueurl;


            setTitle(item.bookname);
            mHeaderSubtitle.setText(item.subtitle);
            mHeaderTitle.setText(item.itemname);

        }



        // The progress indicator stays up until initTaskDone hides it, whatever the outcome.
        showProgress("正在加载...");
        // Runs on the thread-pool executor so the load does not wait behind other AsyncTasks on
        // the default serial executor.
        new BookInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookId, catalogue);
    }

    /**
     * Three outcomes: an error dialog when there is no book or no bookaudio, an update prompt for
     * a "fake" book, and otherwise initUI.
     */
    @Override
    public void initTaskDone(Book book, BookList.Item item) {
        hideProgress();

        if (item != null) {
            this.item = item;
        }

        if (book == null) {
            showErrorDialog("无法打开书本", true);
        } else {
            this.book = book;
            if(book.bookaudio==null){
                showErrorDialog("无法打开书本", true);
            }else if (!TextUtils.isEmpty(book.bookaudio.booktype)&&book.bookaudio.booktype.equals("fake")) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("请更新书本后再使用，点击确定立刻更新")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                download(false);
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();

                dialog.show();
            } else {
                initUI();
            }
        }
    }

    /**
     * Palette works out the swatches off the UI thread; when there is a vibrant swatch it colors
     * the header, both header texts and the status bar. Without one, the colors stay as they were.
     */
    private void setHeaderBg(Bitmap bmp) {
        new Palette.Builder(bmp).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch vibrant = palette.getVibrantSwatch();
                if(vibrant!=null){
                    mHeader.setBackgroundColor(vibrant.getRgb());
                    mHeaderTitle.setTextColor(vibrant.getTitleTextColor());
                    mHeaderSubtitle.setTextColor(vibrant.getBodyTextColor());
                    // KitKat has no setStatusBarColor, so there the tint library draws the color;
                    // Lollipop and later set it on the window directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        com.readystatesoftware.systembartint.SystemBarTintManager helper = new com.readystatesoftware.systembartint.SystemBarTintManager(BookActivity.this);
                        helper.setStatusBarTintColor(vibrant.getRgb());
                        helper.setStatusBarTintEnabled(true);

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BookActivity.this.getWindow().setStatusBarColor(vibrant.getRgb());
                    }

                }
            }
        });
    }

    /**
     * Builds the screen once the task has delivered a book with audio data; it relies on item and
     * book.bookaudio being set.
     */
    private void initUI() {
        // Rebuilds the options menu so the download entry is shown or hidden by the download state
        // of the book now loaded.
        invalidateOptionsMenu();
        setTitle(item.bookname);
        mHeaderSubtitle.setText(item.subtitle);
        mHeaderTitle.setText(item.itemname);
        final String url = item.icon;
        // The cover comes from the first of three sources that exists: the image in the downloaded
        // book, the URL cache file, or the network.
        File file = BookRepository.getInstance().getTitleImageFile(bookId);
        if(file!=null&&file.exists()){
            Logger.i(TAG, "image from zip: " + file);
            // Memory and disk caches are skipped in all three branches, so each load decodes the
            // file or fetches the URL again.
            com.bumptech.glide.Glide.with(this).load(file).asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.book_default_bg)
                    .error(R.drawable.book_default_bg)
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(mHeaderImage) {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            setHeaderBg(resource);
                        }
                    });
        }else{
            // Cache file keyed by the icon URL; the network branch fills it so later opens take
            // the cache branch.
            final File cacheFile = BookRepository.getInstance().getUrlCacheFile(url);
            if (cacheFile.exists()) {
                Logger.i(TAG, "image from cache: " + cacheFile);
                com.bumptech.glide.Glide.with(this).load(cacheFile).asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.book_default_bg)
                        .error(R.drawable.book_default_bg)
                        .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(mHeaderImage) {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                setHeaderBg(resource);
                            }
                        });
            } else {
                Logger.i(TAG, "image from net: " + url);
                com.bumptech.glide.Glide.with(this).load(Utils.encodeString(url)).asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.book_default_bg)
                        .error(R.drawable.book_default_bg)
                        .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(mHeaderImage) {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                Logger.d(TAG, "save image");
                                // Writes the fetched bitmap at quality 85 into cacheFile before
                                // deriving the header colors.
                                Utils.compressBmpToFile(resource, 85, cacheFile);
                                setHeaderBg(resource);
                            }
                        });
            }
        }

        //将单元列表转换成列表项，同一单元只显示一次标题
        ArrayList<BookItem> items = new ArrayList<>();
        String unit = null;
        int section = -1;
        int listIdx = 0;
        int idx = 0;
        // Example: items A1 and A2 in unit U1, then B1 in U2, give [U1 header, A1, A2, U2 header,
        // B1]. listIdx gives A1, A2 and B1 positions 1, 2 and 4, and ids 0, 1 and 2.
        for (BookItem bookItem : book.bookaudio.bookitem) {
            if (TextUtils.isEmpty(unit) || !unit.equals(bookItem.unit)) {
                unit = bookItem.unit;
                BookItem header = new BookItem();
                header.unit = unit;
                header.isHeader = true;
                items.add(header);
                listIdx++;
            }
            if (!TextUtils.isEmpty(mSelectedSection) && mSelectedSection.equals(bookItem.title)) {
                // Stores the list position, not the item index, so onPlayItem can use it directly;
                // if several titles match, the last one wins.
                section = listIdx;
            }
            // Index among audio items only, headers left out; the trial gate treats ids 0 and 1 as
            // free.
            bookItem.id = idx;
            items.add(bookItem);
            //移到下一项
            listIdx++;
            idx++;
        }

        // Text from the loaded book replaces the early text taken from the intent item.
        setTitle(book.bookaudio.bookname);
        mHeaderSubtitle.setText(book.bookaudio.subtitle);
        mHeaderTitle.setText(book.bookaudio.itemname);
        adapter = new BookItemAdapter(items);
        mRecyclerView.setAdapter(adapter);
        // A matching section starts playback at once. "连续播放" selects CONTINUE, and any other mode
        // string selects REPEAT. Without a mode string, or when the play request did not reach the
        // controls (a locked item, a dropped request, no player), the mode stays as it is.
        if (section != -1) {
            //播放课文
            onPlayItem(section);
            //设置播放模式
            if (mSelectedMode != null && mModeBtn != null) {
                setMode(mSelectedMode.equals("连续播放") ? Mode.CONTINUE : Mode.REPEAT);
            }
        }
    }

    /**
     * Holder for a unit title row, created for view type 1.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView sectionNameView;

        public HeaderHolder(View itemView) {
            super(itemView);
            sectionNameView = (TextView) itemView.findViewById(R.id.section_name);
        }
    }

    /**
     * Holder for a playable row; the click sends its stored position to onPlayItem.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView pageView;
        public ImageView markView;
        public ImageView animateView;
        /**
         * Updated on every bind, so a recycled holder always reports the row it shows now.
         */
        int position;

        public ItemHolder(View itemView, final BookActivity activity) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.audio_name);
            pageView = (TextView) itemView.findViewById(R.id.audio_page);
            markView = (ImageView) itemView.findViewById(R.id.audio_play_mark);
            animateView = (ImageView) itemView.findViewById(R.id.audio_play_animate);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onPlayItem(position);
                }
            });
        }
    }

    /**
     * Adapter over the flattened header and item list; it keeps one checked row and a playing flag
     * that controls that row's animation.
     */
    private class BookItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BookItem> items;
        /**
         * Position of the checked row, or -1 before anything has been played.
         */
        private int checkedPosition = -1;
        private boolean playing;

        public BookItemAdapter(ArrayList<BookItem> items) {
            this.items = items;
        }

        /**
         * Rebinds only the checked row so its animation starts or stops to match the new flag.
         */
        public void setPlaying(boolean playing) {
            this.playing = playing;
            notifyItemChanged(getCheckedPosition());
        }

        public int getCheckedPosition() {
            return checkedPosition;
        }

        public BookItem getItem(int position) {
            // Only null items give null; a position outside the list throws from ArrayList.get.
            return items == null ? null : items.get(position);
        }

        /**
         * Example with the list above: checked position 2 (A2) moves to 3, which is a header, so
         * it returns 4 (B1). The last position, or no checked row, gives -1 and CONTINUE stops
         * there.
         */
        public int getNextPosition() {
            int nextPosition = -1;
            if (checkedPosition > -1 && checkedPosition < getItemCount() - 1) {
                nextPosition = checkedPosition + 1;
                BookItem item = getItem(nextPosition);
                if (item.isHeader) {
                    nextPosition++;
                }
            }
            return nextPosition;
        }

        /**
         * Clears the flag on the previous row and rebinds it, then checks and rebinds the new one;
         * checking the same row twice leaves it checked.
         */
        public void checkItem(int position) {
            if (checkedPosition != -1) {
                BookItem currentItem = getItem(checkedPosition);
                currentItem.isChecked = false;
                notifyItemChanged(checkedPosition);
            }
            BookItem newItem = getItem(position);
            newItem.isChecked = true;
            notifyItemChanged(position);
            checkedPosition = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            // Matches getItemViewType: 1 inflates a header row and any other type a playable row.
            if (viewType == 1) {
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bookitem_header, parent, false);
                vh = new HeaderHolder(header);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bookitem_item, parent, false);
                vh = new ItemHolder(itemView, BookActivity.this);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookItem item = getItem(position);
            if (item.isHeader) {
                HeaderHolder h = (HeaderHolder) holder;
                h.sectionNameView.setText(item.unit);
            } else {
                ItemHolder itemHolder = (ItemHolder) holder;
                itemHolder.nameView.setText(item.title);
                int titleColor;
                // Locked rows in trial mode get a lighter grey title than the normal dark text.
                if(isExpMode&&item.id>=2){
                    titleColor = 0xffAAAAAA;
                }else{
                    titleColor = 0xff333333;
                }
                itemHolder.nameView.setTextColor(titleColor);
                itemHolder.pageView.setText("第"+item.page+"页");
                // Refreshed here because holders are reused for different positions.
                itemHolder.position = position;
                // The checked row shows the mark and hides the page number, and its animation runs
                // only while playing is true.
                if (item.isChecked) {
                    itemHolder.markView.setVisibility(View.VISIBLE);
                    // Assumes the layout gives animateView an AnimationDrawable; the cast fails
                    // otherwise.
                    AnimationDrawable animationDrawable = (AnimationDrawable) itemHolder.animateView.getDrawable();
                    if (playing) {
                        itemHolder.animateView.setVisibility(View.VISIBLE);
                        animationDrawable.start();
                    } else {
                        itemHolder.animateView.setVisibility(View.INVISIBLE);
                        animationDrawable.stop();
                    }
                    itemHolder.pageView.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder.markView.setVisibility(View.INVISIBLE);
                    itemHolder.animateView.setVisibility(View.INVISIBLE);
                    itemHolder.pageView.setVisibility(View.VISIBLE);
                    // Unchecked rows stop the animation too, because a recycled holder may still
                    // be running the one it had before.
                    AnimationDrawable animationDrawable = (AnimationDrawable) itemHolder.animateView.getDrawable();
                    animationDrawable.stop();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 1 marks a header row, 2 a playable row.
            return getItem(position).isHeader ? 1 : 2;
        }
    }

    //播放控制部分
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mDurationTime;
    private ImageButton mPlayPauseBtn, mPrevBtn, mNextBtn, mModeBtn;
    private ImageButton mABRepeatBtn;
    private RangeSeekBar mABRangeBar;
    private TextView mABTimeView;

    /**
     * AB-repeat states: idle, start point picked, and looping between start and end.
     */
    static final int AB_MODE_IDLE = 0;
    static final int AB_MODE_SET_A = 1;
    static final int AB_MODE_ON = 2;
    private int ab_mode;
    /**
     * Both are -1 after a reset, which turns off the loop checks in playUpdate and playComplete.
     */
    private int ab_start;
    private int ab_end;
    /**
     * Smallest allowed gap between A and B, in the same units playUpdate reports.
     */
    static final int MIN_DISTANCE = 2000;
    /**
     * True while the user drags the seek bar, so playUpdate does not move the thumb under their
     * finger.
     */
    private boolean isTracking;
    private View mAudioLayout;
    /**
     * Latest position and duration from playUpdate, used by the AB logic.
     */
    private int currentTime;
    private int totalTime;
    /**
     * Time of the last seek sent from the seek bar, used for a 500 ms throttle.
     */
    private long mLastSeekEventTime;

    /**
     * Inflates the control stub only on the first call; later calls return at once, so the
     * listeners are attached once.
     */
    private void initAudioLayout() {
        if (mAudioLayout != null) {
            return;
        }
        ViewStub stub = (ViewStub) findViewById(R.id.audio_control_container);
        mAudioLayout = stub.inflate();
        mCurrentTime = (TextView) mAudioLayout.findViewById(R.id.audio_current);
        mDurationTime = (TextView) mAudioLayout.findViewById(R.id.audio_duration);
        mSeekBar = (SeekBar) mAudioLayout.findViewById(R.id.audio_seekbar);
        mPrevBtn = (ImageButton) mAudioLayout.findViewById(R.id.audio_previous);
        mPlayPauseBtn = (ImageButton) mAudioLayout.findViewById(R.id.audio_playpause);
        mNextBtn = (ImageButton) mAudioLayout.findViewById(R.id.audio_next);
        mModeBtn = (ImageButton) mAudioLayout.findViewById(R.id.audio_mode);
        mABRepeatBtn = (ImageButton) mAudioLayout.findViewById(R.id.audio_ab_mode);
        mABRangeBar = (RangeSeekBar) mAudioLayout.findViewById(R.id.audio_range_bar);

        // A max of 1000 gives per-mille resolution, matching the currentTime * 1000 / duration
        // mapping in playUpdate.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        mPrevBtn.setOnClickListener(clickListener);
        mPlayPauseBtn.setOnClickListener(clickListener);
        mNextBtn.setOnClickListener(clickListener);
        mModeBtn.setOnClickListener(clickListener);
        mABRepeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setABRepeat();
            }
        });
        mABRepeatBtn.setVisibility(View.VISIBLE);
        // Keeps ab_start and ab_end in step with the handles and shows the time being moved while
        // a handle is dragged.
        mABRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void showAbTime() {
                mABTimeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideAbTime() {
                mABTimeView.setVisibility(View.GONE);
            }

            @Override
            public void onStartChanged(int start) {
                ab_start = start;
                mABTimeView.setText(Utils.makeTimeString(ab_start));
            }

            @Override
            public void onEndChanged(int end) {
                ab_end = end;
                mABTimeView.setText(Utils.makeTimeString(ab_end));
            }
        });
    }

    /**
     * The previous and next buttons seek 3 * 1000 backward or forward in the current item; they do
     * not switch rows.
     */
    private void backward() {
        getAudioPlayer().seekRelative(3 * 1000, false);
    }

    private void fastForward() {
        getAudioPlayer().seekRelative(3 * 1000, true);
    }

    /**
     * Three-state cycle: IDLE → SET_A → ON, and a third press resets. Playback must be playing
     * with a known duration.
     */
    private void setABRepeat() {
        if (ab_mode == AB_MODE_IDLE) {
            //第一次点击AB按钮，当前位置为A点
            if (!(getAudioPlayer().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) || totalTime == 0) {
                toast("请先开始播放");
                return;
            }
            // A needs at least MIN_DISTANCE of remaining time. With total 60000 and current 58500,
            // A is refused.
            if (totalTime - currentTime < MIN_DISTANCE) {
                toast("所选复读起点过于靠后");
                return;
            }
            // ab_start is not assigned here; it changes only through the range bar's
            // onStartChanged callback or resetABRepeat.
            ab_mode = AB_MODE_SET_A;
            mABRepeatBtn.setImageResource(R.drawable.ic_ab_a);
            mABRangeBar.setVisibility(View.VISIBLE);
            mABRangeBar.setRange(0, totalTime);
            mABRangeBar.setMinDistance(MIN_DISTANCE);
            mABRangeBar.setNormalizedMinValue(currentTime);
        } else if (ab_mode == AB_MODE_SET_A) {
            //设置B点
            if (!(getAudioPlayer().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) || totalTime == 0) {
                toast("请先开始播放");
                return;
            }
            ab_mode = AB_MODE_ON;
            mABRepeatBtn.setImageResource(R.drawable.ic_ab_ab);
            // B lies at least MIN_DISTANCE after A: with A at 10000, a current time of 11000 gives
            // 12000, and 20000 gives 20000.
            mABRangeBar.setNormalizedMaxValue(currentTime < ab_start + MIN_DISTANCE ? ab_start + MIN_DISTANCE : currentTime);
        } else {
            resetABRepeat();
        }
    }

    /**
     * Called before every new item and on a third button press; the -1 handle values hide the old
     * range.
     */
    private void resetABRepeat() {
        ab_mode = AB_MODE_IDLE;
        mABRepeatBtn.setImageResource(R.drawable.ic_ab);
        mABRangeBar.setVisibility(View.GONE);
        mABRangeBar.setNormalizedMinValue(-1);
        mABRangeBar.setNormalizedMaxValue(-1);
        ab_start = -1;
        ab_end = -1;
    }

    /**
     * Clears progress and times to the "-:-" placeholder and enables the AB button again until
     * bufferUpdate says otherwise.
     */
    private void resetPlayerUI() {
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText("-:-");
        }
        if (mDurationTime != null) {
            mDurationTime.setText("-:-");
        }
        if (mABRepeatBtn != null) {
            mABRepeatBtn.setEnabled(true);
        }
    }

    /**
     * Needs mModeBtn, so it only works once initAudioLayout has inflated the controls.
     */
    private void changeMode() {
        if (mode == Mode.NORMAL) {
            setMode(Mode.REPEAT);
        } else if (mode == Mode.REPEAT) {
            setMode(Mode.CONTINUE);
        } else {
            setMode(Mode.NORMAL);
        }
    }

    /**
     * Stores the mode, shows a toast naming it, and changes the button icon; mModeBtn must not be
     * null.
     */
    private void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.REPEAT) {
            //复读模式
            toast("复读模式");
            mModeBtn.setImageResource(R.drawable.ic_mode_repeat);
        } else if (mode == Mode.CONTINUE) {
            //连读模式
            toast("连读模式");
            mModeBtn.setImageResource(R.drawable.ic_mode_continue);
        } else {
            //正常模式
            toast("正常模式");
            mModeBtn.setImageResource(R.drawable.ic_mode_normal);
        }
    }

    //请求播放指定项目
    private void onPlayItem(int position) {
        long time = System.currentTimeMillis();
        if(time - playTime <300 ){
            Logger.w(TAG, "click too fast...");
            return;
        } else {
            // Updated before the trial check, so a tap on a locked row also starts the 300 ms
            // window.
            playTime = time;
        }
        final BookItem item = adapter.getItem(position);
        if(isExpMode){
            if(item.id>=2){
                // The buy button posts a type-2 SdkEvent carrying this activity and pauses the
                // player; cancel just closes the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("当前为体验模式，购买后可以使用完整版哦~")
                        .setCancelable(false)
                        .setPositiveButton("前往购买", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SdkEvent event1 = new SdkEvent(2);
                                event1.bookId = bookId;
                                event1.activity = BookActivity.this;
                                event1.type = "tape";
                                EventBus.getDefault().post(event1);
                                getAudioPlayer().pause();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();

                dialog.show();
                return;
            }
        }
        playBookItem(item);
        // Marks the row after asking for playback, so the previous row's check is cleared at the
        // same time.
        adapter.checkItem(position);
    }

    /**
     * URL of the item last started; a tap on the same URL toggles pause and resume instead of
     * starting again.
     */
    private String currentUrl;

    /**
     * Picks the high-quality URL only when the book item has hiq set and that URL is not empty,
     * then either toggles the current item or starts a new one.
     */
    private void playBookItem(BookItem item) {
        if (item == null) {
            Logger.e(TAG, "book item is null, just return");
            return;
        }
        if (getAudioPlayer() == null) {
            return;
        }
        initAudioLayout();
        boolean highquality = BookActivity.this.item.hiq;
        String url;
        if(!TextUtils.isEmpty(item.mp3url_hiq)&& highquality ){
            url = item.mp3url_hiq;
        }else {
            url = item.mp3url;
        }
        //如果当前播放项和点击项一致，则在播放暂停状态时播放，在播放状态时暂停
        if (currentUrl != null && url.equals(currentUrl)) {
            if (getAudioPlayer().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                getAudioPlayer().pause();
                return;
            } else if (getAudioPlayer().getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                getAudioPlayer().resume();
                return;
            }
        }
        currentUrl = url;
        resetPlayerUI();
        resetABRepeat();
        // A downloaded file for the chosen quality is played first; without one, the network URL
        // is used.
        File file = BookRepository.getInstance().getResourceFile(bookId, item.mp3name, highquality);
        if (file == null || !file.exists()) {
            Logger.d(TAG, "play online file");
            //网络音频暂时缓存文件来播放，通过时间戳判断是否过期，过期后重新下载
            File cacheFile = BookRepository.getInstance().getUrlCacheFile(currentUrl);
            // Removes an expired cache file before playUrl so a fresh copy is fetched.
            if (cacheFile.exists() && Utils.isFileExpired(cacheFile)) {
                //过期删除
                if (cacheFile.delete()) {
                    Logger.w(TAG, "delete expired cache file");
                }
            }
            getAudioPlayer().playUrl(currentUrl);
        } else {
            Logger.d(TAG, "play download file");
            getAudioPlayer().play(file);
        }
    }

    /**
     * The AB button stays disabled until buffering reaches 100; secondary progress is scaled to
     * the 1000 maximum, so 45 percent becomes 450.
     */
    @Override
    public void bufferUpdate(int percent) {
        if (mABRepeatBtn != null) {
            mABRepeatBtn.setEnabled(percent >= 100);
        }
        if (mSeekBar != null) {
            mSeekBar.setSecondaryProgress(percent * 1000 / 100);
        }
    }

    /**
     * Stores the position for the AB logic, pulls playback back into the loop, and updates the
     * times and the seek bar.
     */
    @Override
    public void playUpdate(int currentTime, int duration) {
        super.playUpdate(currentTime, duration);

        this.currentTime = currentTime;
        this.totalTime = duration;
        if (ab_mode == AB_MODE_ON && ab_start != -1 && ab_end != -1) {
            // With A 10000 and B 20000: at 9500 it seeks forward 500; at 20100 it seeks back
            // 10100, to 10000.
            if (currentTime < ab_start) {
                getAudioPlayer().seekRelative(ab_start - currentTime, true);
            } else if (currentTime >= ab_end) {
                getAudioPlayer().seekRelative(currentTime - ab_start, false);
            }
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(Utils.makeTimeString(currentTime));
        }
        if (mDurationTime != null) {
            mDurationTime.setText(Utils.makeTimeString(duration));
        }
        // The duration-zero check avoids dividing by zero; 30000 of 120000 sets progress to 250.
        if (!(mSeekBar == null || isTracking || duration == 0)) {
            mSeekBar.setProgress(currentTime * 1000 / duration);
        }
    }

    @Override
    public void playComplete() {
        // With the loop on, the end of the track seeks back by totalTime - ab_start to reach A,
        // and neither the base handler nor the mode runs.
        if (ab_mode == AB_MODE_ON && ab_start != -1 && ab_end != -1) {
            getAudioPlayer().seekRelative(totalTime - ab_start, false);
        } else {
            //自定义播放模式，在播放完成时进行处理
            super.playComplete();
            if (mode == Mode.REPEAT) {
                repeatPlay();
            } else if (mode == Mode.CONTINUE) {
                continuePlay();
            }
        }
    }

    @Override
    protected void repeatPlay() {
        Logger.i(TAG, "repeat play");
        int position = adapter.getCheckedPosition();
        if (position != -1) {
            onPlayItem(position);
        }
    }

    /**
     * Moves to the next playable row; at the end of the list there is none and playback stops.
     */
    private void continuePlay() {
        Logger.i(TAG, "continue play");
        int position = adapter.getNextPosition();
        if (position != -1) {
            onPlayItem(position);
        }
    }

    @Override
    public void playStateChange(int state) {
        super.playStateChange(state);
        // Only playing animates the row; every other state stops the row animation.
        if (state == AudioTrack.PLAYSTATE_PLAYING) {
            if (adapter != null) {
                //使列表项开始播放动画
                adapter.setPlaying(true);
            }
        } else {
            if (adapter != null) {
                adapter.setPlaying(false);
            }
        }
        if (mPlayPauseBtn != null) {
            //播放时显示暂停按钮，暂停时显示播放按钮
            mPlayPauseBtn.setImageResource(state == AudioTrack.PLAYSTATE_PLAYING ?
                    R.drawable.ic_player_pause : R.drawable.ic_player_play);
        }
    }

    @Override
    protected void paySuccess(Intent data) {
        String id = data.getStringExtra("bookid");
        String type = data.getStringExtra("type");
        if(type.equals("tape")&&id.equals(bookId)){
            isExpMode = false;
            adapter.notifyDataSetChanged();
            expModeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * One handler for the four transport buttons, chosen by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.audio_previous) {
                backward();
            } else if (v.getId() == R.id.audio_playpause) {
                playPause();
            } else if (v.getId() == R.id.audio_next) {
                fastForward();
            } else if (v.getId() == R.id.audio_mode) {
                changeMode();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTracking = true;
        }

        // Converts progress from 0..1000 to a percent for seekToPercent, so 637 becomes 63; a
        // release within 500 ms of the last seek is ignored.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isTracking = false;
            long now = SystemClock.elapsedRealtime();
            if ((now - mLastSeekEventTime) > 500) {
                mLastSeekEventTime = now;
                int pos = (int) ((long) seekBar.getProgress() * 100 / 1000);
                getAudioPlayer().seekToPercent(pos);
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isDownloaded = BookRepository.getInstance().getDownloadState(bookId) == 2;
        //作为Action栏项目，不显示在溢出菜单中
        menu.add(Menu.NONE, 99, 1, "下载").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setVisible(!isDownloaded);
        menu.add(Menu.NONE, 100, 100, "分享").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == 99) {
            downloadBook();
        } else if (item.getItemId() == 100) {
            // Share posts a type-3 SdkEvent only when the loaded book has share data.
            if(book!=null&&book.wxshare!=null){
                SdkEvent event = new SdkEvent(3);
                event.wxshare = book.wxshare;
                EventBus.getDefault().post(event);
            }
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Needs a network; on Wi-Fi it downloads at once, and on any other network it asks first.
     */
    private void downloadBook() {
        boolean isNetworkConnected = Utils.isNetworkConnected(this);
        if (!isNetworkConnected) {
            toast("无网络，无法下载");
            return;
        }

        boolean isWifiConnected = Utils.isWiFi(this);
        if (isWifiConnected) {
            download(true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前为移动网络，下载将消耗流量，是否要继续下载？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            download(true);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        }
    }

    /**
     * Manual requests are refused for states 2 and 3 and for state 1; the update path passes false
     * and skips those checks.
     */
    private void download(boolean manual) {
        int state = BookRepository.getInstance().getDownloadState(bookId);
        if (manual && (state == 2 || state == 3)) {
            toast("这本书已下载");
            return;
        } else if (manual && state == 1) {
            toast("这本书已在下载队列");
            return;
        }
        Logger.i("start download: " + bookId);
        // Deletes the existing book data before queuing the download from the item's URL, then
        // posts a type-4 SdkEvent.
        BookRepository.getInstance().deleteBook(bookId);
        BookRepository.getInstance().startDownload(bookId, item.downloadurl, item.bookname);
        toast(item.bookname + "开始下载");

        SdkEvent event = new SdkEvent(4);
        event.bookId = bookId;
        EventBus.getDefault().post(event);
    }
}
