/*
 * Runs a click-to-read book screen. Pages sit in a swipeable pager, and each tap region on a page
 * (a track) plays its slice of an mp3. The reader can also play all tracks in order, loop a chosen
 * range, or read aloud to be scored. Loading starts in onCreate, runs BookInitTask on the
 * single-thread executor, and continues in initTaskDone and initUI, which build the catalog, the
 * page adapter and the sorted allTracks list. Player callbacks go through playUpdate and
 * playComplete into nextTrack, which picks the next step from readMode. Reading statistics
 * gathered meanwhile are posted on EventBus in onDestroy.
 */
package com.velvalix.booksdk.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.bean.ClickTrackInfo;
import com.velvalix.booksdk.bean.CloseInfo;
import com.velvalix.booksdk.bean.NetConnect;
import com.velvalix.booksdk.bean.Record;
import com.velvalix.booksdk.event.SdkEvent;
import com.velvalix.booksdk.event.VideoEvent;
import com.velvalix.booksdk.net.NetworkConnectChangedReceiver;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.Utils;
import com.velvalix.booksdk.view.ClickReadView;
import com.velvalix.booksdk.view.DividerItemDecoration;
import com.velvalix.booksdk.view.HackyViewPager;
import com.velvalix.booksdk.view.PageIndicator;
import com.velvalix.booksdk.view.RoundProgressBar;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Receives toolbar clicks, BookInitTask's load result, the page view's video and gif requests and
 * PhotoView taps. The audio player and the evaluation engine are reached through inherited methods
 * such as getAudioPlayer, setEngineType and startEngine. Player state arrives through the
 * overridden playStateChange, playUpdate and playComplete methods.
 */
public class ClickReadActivity extends AbsActivity implements View.OnClickListener, BookInitTask.InitCallback, ClickReadView.ClickReadListener, PhotoViewAttacher.OnPhotoTapListener {
    /**
     * Intent extra keys read by init. ARG_BOOK carries a parcelable BookList.Item; when it is
     * present, its bookid replaces the value passed under ARG_BOOK_ID.
     */
    public static final String ARG_BOOK = "book";
    public static final String ARG_EXP_MODE = "experience_mode";
    public static final String ARG_BOOK_ID = "book_id";
    public static final String SHOW_THUMBNAIL = "show_thumbnail";
    public static final String TAG = "ClickReadActivity";
    public static final String ARG_EVAL = "eval";
    public static final String ARG_SHOW_FEEDBACK = "show_feedback";
    /**
     * Request code that onRequestPermissionsResult matches to continue into followRead after the
     * microphone permission is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 10001;
    /**
     * Bounds of the playback speed factor. readSpeed maps seek bar progress 0..100 linearly onto
     * this range, so progress 50 gives 1.0 and progress 100 gives 1.5.
     */
    private static final float MIN_SPEED = 0.5F;
    private static final float MAX_SPEED = 1.5f;
    private PopupWindow moreSettingWindow;
    private View header;
    /**
     * Set from ARG_EVAL. followRead opens the follow-read tips only when both this and the book's
     * evaluation flag are true; with evaluation on but this off, it shows the purchase dialog
     * instead.
     */
    private boolean evalEnabled;

    /**
     * NORMAL plays single tapped tracks; CONTINUE walks allTracks in order; REPEAT_SELECT waits
     * for two taps that choose a range; REPEAT loops over that range; FOLLOW_READ plays each
     * testable track of the page and then records the user for scoring.
     */
    enum ReadMode {
        NORMAL, CONTINUE, REPEAT_SELECT, REPEAT, FOLLOW_READ
    }

    /**
     * Key for repository lookups, preferences and posted events. It is taken from ARG_BOOK_ID and
     * then overwritten by the item's bookid when an item parcel is passed.
     */
    String bookId;
    private HackyViewPager mViewPager;
    private RecyclerView mRecyclerView;
    private PageAdapter mAdapter;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Filled by getUnitAndTitle during onDestroy and posted after the reading statistics. It stays
     * null when the book's catalog data is missing.
     */
    private CloseInfo closeInfo;
    private BookList.Item item;
    private RelativeLayout readType;
    private PageIndicator pageIndicator;
    private NetworkConnectChangedReceiver networkChangeListener;
    /**
     * While true, handleEngineResult keeps a score but does not start the next track; onResume
     * clears it and replays the current follow-read track.
     */
    private boolean activityPaused;
    /**
     * Pages of the loaded book. It stays null until initTaskDone accepts a book, and getPage,
     * PageAdapter and the page counter all index into it.
     */
    private List<Book.BookPage> bookPage;
    /**
     * Trial mode. setPage, the pager listener, onItemClick, nextTest and tryPlayPendingTrackInfo
     * block pages at or above getMaxExpPage. paySuccess clears it.
     */
    private boolean isExpMode;
    /**
     * Start of the session. onDestroy reports the time since this moment as the reading duration.
     */
    private long openTime;
    private FullScreenHelper systemUiHelper;
    /**
     * Cached brightness on the 0..255 scale; 0 means it has not been read yet.
     */
    private int mBrightness;

    /**
     * Whether the book supports follow reading, copied from the item. followRead shows an info
     * dialog when it is false.
     */
    private boolean evaluation;
    private View catalogLayout;
    private ImageView mPlayPauseView;
    private TextView mRepeatSingleView;
    private TextView mReadAreaView;
    private TextView mTranslate;
    private View share;
    private TextView translateView;
    private TextView infoView;
    private TextView pageNumberView;
    private View testingLayout;
    private TextView voiceTextView;
    private ImageView voiceMicView;
    private RoundProgressBar voiceProgressView;
    private View testResultLayout;
    private View testResultView;
    private TextView resultScoreView;
    private View testTipLayout;
    private View testDetailLayout;
    private ViewPager resultPager;
    private CheckBox engineTypeCb;
    private View simpleBack;
    /**
     * From SHOW_THUMBNAIL. When false, showThumbnail never brings the strip in.
     */
    private boolean showThumbnail;
    private RecyclerView thumbnailListView;
    private Book book;
    private TextView showResultView;
    private boolean showFeedback;
    private View stopBtn;
    private ImageView continueRead;
    private ImageView followRead;
    private ImageView repeatRead;
    private ImageView toggle;
    private TextView startReadButton;
    private boolean showTranslate;
    private Book.TrackInfo playingTrackInfo;
    /**
     * Track whose highlight is drawn and whose track_austart/track_auend bounds playUpdate
     * compares against. When consecutive tracks share one mp3, it can be switched without
     * restarting the audio.
     */
    private Book.TrackInfo mCurrentTrackInfo;
    /**
     * Next track chosen by nextTrack or startRepeatRead. It waits here until
     * tryPlayPendingTrackInfo finds its page shown and its resources ready.
     */
    private Book.TrackInfo mPendingTrackInfo;
    /**
     * Ends of the REPEAT range. startRepeatRead swaps them so the start has the smaller track_id,
     * and clickTrack leaves REPEAT when a tapped track_id falls outside start..stop.
     */
    private Book.TrackInfo repeatStartTrack;
    private Book.TrackInfo repeatStopTrack;
    // repeat select start and stop
    private List<Book.TrackInfo> allTracks = new ArrayList<>();
    /**
     * Tracks of the current page being scored in follow read, limited to those whose text is
     * non-empty and not only digits. A track counts as done once its score is non-empty.
     */
    private List<Book.TrackInfo> currentTestTracks = new ArrayList<>();
    /**
     * Set once every tested track has a score. After that, taps open result details and nextTrack
     * stops instead of recording.
     */
    private boolean testFinished;
    private ReadMode readMode = ReadMode.NORMAL;
    /**
     * When true, nextTrack replays the current track in every mode except FOLLOW_READ, which
     * nextTrack checks first.
     */
    private boolean repeatSingle;
    /**
     * First page of the first catalog item. initUI sets it whenever trial mode is on or no saved
     * page is used, and getMaxExpPage counts the trial pages from it.
     */
    private int firstPageIndex;
    private boolean showReadArea;
    /**
     * Listen durations per track, added by recordTrackPlayTime and posted in onDestroy.
     */
    private List<ClickTrackInfo> clickTrackInfos = new ArrayList<ClickTrackInfo>();


    /**
     * Whether the three mode buttons are slid out; onToggle flips it and collapseMenu clears it.
     */
    private boolean menuExpanded = false;
    /**
     * Player position in ms at the previous playUpdate. playUpdate detects boundary crossings by
     * comparing it with the new position. playTrackInfo resets it to 0 before each new playback.
     */
    private int lastPlayTime;
    /**
     * Playback speed factor between MIN_SPEED and MAX_SPEED. playTrackInfo passes it to the player
     * when it starts a track.
     */
    private float speed = 1.0f;

    /**
     * Runs BookInitTask and every ResourceDownloadTask one at a time, in submission order. It is
     * shut down in onDestroy.
     */
    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private SeekBar speedSeekBar;
    private LinearLayout speedPanel;
    /**
     * Visibility state of the speed panel, shared by toggleSpeedPanel and readSpeed.
     */
    boolean isShowReadSpeed = false;

    /**
     * Values below 1 are ignored. Values 1..255 map onto the window's 0..1 brightness, e.g. 128
     * gives about 0.50, and the value is cached in mBrightness.
     */
    private void setScreenBrightness(int brightness) {
        if (brightness >= 1) {
            mBrightness = brightness;
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightness / 255.0f;
            window.setAttributes(lp);
        }
    }

    /**
     * Reads the system setting only while the cache is 0. If that read throws, 0 is returned and
     * the next call tries again.
     */
    private int getScreenBrightness() {
        if (mBrightness == 0) {
            try {
                mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mBrightness;
    }

    /**
     * Returns to normal mode and posts a type-0 SdkEvent for the current page. online is 0 only
     * for download state 2, one of the states download() reports as already downloaded.
     */
    private void feedback() {
        resetNormal();
        Book.BookPage page = getCurrentPage();
        int state = BookRepository.getInstance().getDownloadState(bookId);
        SdkEvent event = new SdkEvent(0);
        event.bookId = bookId;
        event.online = state != 2 ? 1 : 0;
        event.type = "click";
        event.page = page.page_name;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids with no branch here, such as the catalog overlay's own id,
        // consume the click and do nothing.
        int id = v.getId();
        if (id == R.id.back || id == R.id.simple_back) {
            backPress();
        } else if (id == R.id.play_pause) {
            playPausePress();
        } else if (id == R.id.catalog) {
            openCatalog();
        } else if (id == R.id.repeat_option) {
            repeatSinglePress();
        } else if (id == R.id.read_area) {
            readArea();
        } else if (id == R.id.translate) {
            translate();
        }else if (id == R.id.rl_read_lin_speed) {
            toggleSpeedPanel();
        }else if (id == R.id.read_speed) {
            readSpeed();
        } else if (id == R.id.stop_read) {
            resetNormal();
        } else if (id == R.id.continue_read) {
            continueRead();
        } else if (id == R.id.repeat_read) {
            repeatRead();
        } else if (id == R.id.follow_read) {
            // Follow read records from the microphone, so the permission is requested first;
            // onRequestPermissionsResult calls followRead once it is granted.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {
                followRead();
            }

        } else if (id == R.id.toggle) {
            onToggle();
        } else if (id == R.id.start_read) {
            startFollowRead();
        } else if (id == R.id.result_detail) {
            showResultDetail();
        } else if (id == R.id.result_retry) {
            retryTest();
        } else if (id == R.id.result_next) {
            nextTest();
        } else if (id == R.id.result_share) {
            shareResult();
        } else if (id == R.id.quit_test) {
            quitTest();
        } else if (id == R.id.result_close) {
            closeResult();
        } else if (id == R.id.detail_close) {
            closeDetail();
        } else if (id == R.id.show_result) {
            showResult();
        }
    }

    public void backPress() {
        finish();
    }

    public void playPausePress() {
        playPause();
    }

    public void openCatalog() {
        ViewAnimator.show(catalogLayout);
    }

    /**
     * The toggle is not saved. resetNormal, continueRead and startRepeatRead turn it off again.
     */
    public void repeatSinglePress() {
        repeatSingle = !repeatSingle;
        updateSingleRepeat();
        toast(repeatSingle ? "单句重复已开" : "单句重复已关");
    }

    /**
     * Persisted under click_read_area_show. showBitmap reads the same key, so pages loaded later
     * match the setting.
     */
    public void readArea() {
        showReadArea = !showReadArea;
        updateReadArea();
        showClickArea(showReadArea);
        PreferenceUtil.setSharePref(this, "click_read_area_show", showReadArea);
    }

    /**
     * Only the icon and the stored flag change here. drawCurrentTrackInfo rereads
     * click_read_translate before showing a track's translation, so turning it on takes effect at
     * the next highlighted track.
     */
    public void translate() {
        showTranslate = !showTranslate;
        updateTranslate();
        if (!showTranslate) {
            translateView.setVisibility(View.GONE);
        }
        PreferenceUtil.setSharePref(this, "click_read_translate", showTranslate);
    }

    /**
     * Reached by tapping the panel itself. Unlike readSpeed, it leaves the seek bar and its
     * listener untouched.
     */
    public void toggleSpeedPanel(){
        if( isShowReadSpeed){
            isShowReadSpeed = false;
            speedPanel.setVisibility(View.GONE);
        }else{
            isShowReadSpeed = true;
            speedPanel.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Toggles the panel, then syncs the seek bar to the current speed and attaches a listener that
     * writes each new position back into speed.
     */
    public void readSpeed(){
        if( isShowReadSpeed){
            isShowReadSpeed = false;
            speedPanel.setVisibility(View.GONE);
        }else{
            isShowReadSpeed = true;
            speedPanel.setVisibility(View.VISIBLE);
        }
        //初始化进度
        speedSeekBar.setMax(100);
        // Inverse of the listener's mapping: speed 1.0 gives 100*(0.5/1.0) = 50, and speed 0.5
        // gives 0.
        int progress = (int) (100 * (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED));
        speedSeekBar.setProgress(progress);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //progress (0-100)
                //语速从0.5 - 1.5 1.0为正常语速
                speed = (MAX_SPEED - MIN_SPEED) * progress / 100 + MIN_SPEED;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 体验模式下可阅读的页码上限
     */
    private int getMaxExpPage() {
        // E.g. a first page of 2 in a 20-page book gives 7, and since callers block pages at or
        // above the limit, pages 2..6 stay readable. A shorter book is capped at its last index.
        return Math.min(firstPageIndex + 5, bookPage.size() - 1);
    }

    /**
     * The positive button posts a type-2 SdkEvent carrying this activity and the requested feature
     * type, then resets to normal mode. The cancel button only reapplies the full-screen helper.
     */
    private void showExpDialog(final String type) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前为体验模式，购买后可以使用完整版哦~")
                .setCancelable(false)
                .setPositiveButton("前往购买", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdkEvent event = new SdkEvent(2);
                        event.bookId = bookId;
                        event.type = type;
                        event.activity = ClickReadActivity.this;
                        EventBus.getDefault().post(event);
                        resetNormal();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (systemUiHelper != null) {
                            systemUiHelper.apply();
                        }
                    }
                })
                .create().show();
    }

    @Override
    protected void paySuccess(Intent i) {
        String bookid = i.getStringExtra("bookid");
        String type = i.getStringExtra("type");
        if (type.equals("clickread") && bookid.equals(bookId)) {
            isExpMode = false;
        }

        if (type.equals("evaluation") && bookid.equals(bookId)) {
            isExpMode = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openTime = System.currentTimeMillis();
        // The hardware volume keys adjust the music stream that track audio plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // FullScreenHelper is only created on KitKat and later, so every later use checks
        // systemUiHelper for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiHelper = new FullScreenHelper(this, 3, 3);
        }
        setContentView(R.layout.activity_click_read);
        initView();
        // Stores the user's choice of an online evaluation engine, which startFollowRead reads to
        // pick the engine type.
        engineTypeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.setSharePref(ClickReadActivity.this, "online_engine_mode", isChecked);
            }
        });
        mViewPager.setPageTransformer(true, new ScalePageTransformer());
        mViewPager.addOnPageChangeListener(pageChangeListener);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        updateSingleRepeat();

        // Menu icons reflect the stored flags before the book loads. The read area defaults to off
        // and translation to on.
        showReadArea = PreferenceUtil.getSharePref(this, "click_read_area_show", false);
        updateReadArea();
        showTranslate = PreferenceUtil.getSharePref(this, "click_read_translate", true);
        updateTranslate();

        // Listens for connectivity and Wi-Fi state broadcasts. onDestroy unregisters it.
        networkChangeListener = new NetworkConnectChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkChangeListener, filter);

        // Registered after the views exist because the subscribers update startReadButton.
        EventBus.getDefault().register(this);
        // Reads the intent and starts the book load. It depends on the views that initView found.
        init();
    }

    /**
     * Looks up every view used elsewhere and routes their clicks to onClick. Other methods use
     * these fields without null checks.
     */
    private void initView() {
        readType = (RelativeLayout) findViewById(R.id.rl_read_type);
        mViewPager = (HackyViewPager) findViewById(R.id.pager);
        catalogLayout = findViewById(R.id.catalog_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mPlayPauseView = (ImageView) findViewById(R.id.play_pause);
        mRepeatSingleView = (TextView) findViewById(R.id.repeat_option);
        mReadAreaView = (TextView) findViewById(R.id.read_area);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedPanel = (LinearLayout) findViewById(R.id.rl_read_lin_speed);
        mTranslate = (TextView) findViewById(R.id.translate);
        translateView = (TextView) findViewById(R.id.translate_view);
        infoView = (TextView) findViewById(R.id.repeat_select_info);
        pageNumberView = (TextView) findViewById(R.id.page_number_view);
        thumbnailListView = (RecyclerView) findViewById(R.id.thumbnail_list);
        startReadButton = (TextView) findViewById(R.id.start_read);
        stopBtn = findViewById(R.id.stop_read);
        showResultView = (TextView) findViewById(R.id.show_result);
        testingLayout = findViewById(R.id.testing_layout);
        voiceTextView = (TextView) findViewById(R.id.voice_text);
        voiceMicView = (ImageView) findViewById(R.id.voice_mic);
        voiceProgressView = (RoundProgressBar) findViewById(R.id.voice_progress);
        testResultLayout = findViewById(R.id.test_result_layout);
        testResultView = findViewById(R.id.result_layout);
        resultScoreView = (TextView) findViewById(R.id.result_score);
        testTipLayout = findViewById(R.id.test_tip_layout);
        testDetailLayout = findViewById(R.id.test_detail_layout);
        resultPager = (ViewPager) findViewById(R.id.detail_pager);
        pageIndicator = (PageIndicator) findViewById(R.id.detail_indicator);
        engineTypeCb = (CheckBox) findViewById(R.id.engine_type);
        share = findViewById(R.id.result_share);
        simpleBack = findViewById(R.id.simple_back);
        header = findViewById(R.id.clickread_header);
        continueRead = (ImageView) findViewById(R.id.continue_read);
        followRead = (ImageView) findViewById(R.id.follow_read);
        repeatRead = (ImageView) findViewById(R.id.repeat_read);
        toggle = (ImageView) findViewById(R.id.toggle);
        findViewById(R.id.catalog).setOnClickListener(this);
        findViewById(R.id.read_speed).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.result_detail).setOnClickListener(this);
        findViewById(R.id.result_retry).setOnClickListener(this);
        findViewById(R.id.result_next).setOnClickListener(this);
        findViewById(R.id.quit_test).setOnClickListener(this);
        findViewById(R.id.result_close).setOnClickListener(this);
        findViewById(R.id.detail_close).setOnClickListener(this);
        simpleBack.setOnClickListener(this);
        mPlayPauseView.setOnClickListener(this);
        catalogLayout.setOnClickListener(this);
        mRepeatSingleView.setOnClickListener(this);
        mReadAreaView.setOnClickListener(this);
        mTranslate.setOnClickListener(this);
        speedPanel.setOnClickListener(this);
        stopBtn.setOnClickListener(this);
        continueRead.setOnClickListener(this);
        repeatRead.setOnClickListener(this);
        followRead.setOnClickListener(this);
        toggle.setOnClickListener(this);
        startReadButton.setOnClickListener(this);
        share.setOnClickListener(this);
        showResultView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
        // onPause stops follow-read playback, so resuming replays the current track unless the
        // test has finished. Other modes are neither stopped on pause nor restarted here.
        if (readMode == ReadMode.FOLLOW_READ) {
            if (mCurrentTrackInfo != null && !testFinished) {
                playTrackInfo(mCurrentTrackInfo);
            }
        }
        if (systemUiHelper != null) {
            systemUiHelper.apply();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        if (readMode == ReadMode.FOLLOW_READ) {
            getAudioPlayer().stopPlayThread();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The current track's play time is recorded unless the player is stopped.
        if (getAudioPlayer().getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            recordTrackPlayTime(mCurrentTrackInfo, currentTime);
        }
        // Pending resource downloads of every live page are cancelled so their results do not
        // reach the views being torn down.
        if (mAdapter != null) {
            for (PageViewHolder holder : mAdapter.holders) {
                if (holder != null) {
                    holder.cancelLoad();
                }
            }
        }
        // The last-read page is not saved for e-cards, or when the book never loaded and bookPage
        // is null.
        if (!isEcard() && bookPage != null && mViewPager.getCurrentItem() < bookPage.size()) {
            PreferenceUtil.saveLastRead(this, bookId, mViewPager.getCurrentItem());
        }
        long elapsed = System.currentTimeMillis() - openTime;
        // Session time is clamped to 0..30 minutes, so a 45-minute session reports 1800 seconds.
        long duration = Math.max(0, Math.min(elapsed, 30 * 60 * 1000));
        Logger.d("record book:" + bookId);
        SdkEvent event = new SdkEvent(1);
        event.bookread = new Record.BookreadBean();
        event.bookread.bookid = bookId;
        event.bookread.duration = String.valueOf(duration / 1000);
        event.bookread.playtime = Utils.formatCurrentTime();
        // Builds closeInfo from the last-read page that saveLastRead just stored, so it has to run
        // after that save.
        getUnitAndTitle();
        EventBus.getDefault().post(event);
        // The statistics list is posted before the field is set to null below.
        EventBus.getDefault().post(clickTrackInfos);
        if (closeInfo != null) {
            EventBus.getDefault().post(closeInfo);
        }
        clickTrackInfos = null;
        unregisterReceiver(networkChangeListener);
        // Stops the executor from taking new tasks; downloads already cancelled above do not
        // restart.
        singleThreadExecutor.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the first catalog item whose pageindex contains the saved last-read page and copies
     * its unit and title. If none match, both stay null but closeInfo is still created. pageIndex
     * holds the 1-based current pager position. Missing catalog data leaves closeInfo null, so
     * onDestroy posts nothing for it.
     */
    private void getUnitAndTitle() {
        int lastReadPage = PreferenceUtil.getLastRead(this, bookId);
        if (book == null || book.bookaudio == null || book.bookaudio.bookitem == null) {
            return;
        }
        String title = null;
        String unit = null;
        for (Book.BookItem item : book.bookaudio.bookitem) {
            int[] pageIndex = item.pageindex;
            for (int page : pageIndex) {
                if (lastReadPage == page) {
                    unit = item.unit;
                    title = item.title;
                    break;
                }
            }
            if (unit != null) {
                break;
            }
        }
        closeInfo = new CloseInfo();
        closeInfo.unit = unit;
        closeInfo.title = title;
        closeInfo.pageIndex = mViewPager.getCurrentItem() + 1;
    }

    @Override
    public void onBackPressed() {
        if (catalogLayout.isShown()) {
            catalogLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each update method here only swaps the top drawable of its menu item to match its flag; the
     * caller changes the flag itself.
     */
    private void updateSingleRepeat() {
        int resId = repeatSingle ?
                R.drawable.rjclickread_menu_single_repeat_on :
                R.drawable.rjclickread_menu_single_repeat_off;
        mRepeatSingleView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    private void updateReadArea() {
        int resId = showReadArea ?
                R.drawable.rjclickread_menu_show_read_area :
                R.drawable.rjclickread_menu_no_show_read_area;
        mReadAreaView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    private void updateTranslate() {
        int resId = showTranslate ?
                R.drawable.rjclickread_menu_translate :
                R.drawable.rjclickread_menu_no_translate;
        mTranslate.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    /**
     * E-cards never draw click areas, and before the adapter exists there are no pages to update.
     * Pages created later apply the stored preference in showBitmap.
     */
    private void showClickArea(boolean show) {
        if (isEcard() || mAdapter == null) {
            return;
        }
        for (PageViewHolder holder : mAdapter.holders) {
            if (holder == null) {
                continue;
            }
            if (show) {
                holder.readView.showClickArea();
            } else {
                holder.readView.hideClickArea();
            }
        }
    }

    /**
     * An item parcel, when present, overrides bookId and supplies the quality flag, the evaluation
     * flag and the catalog URL. BookInitTask receives bookId and that URL, which is null without
     * an item, and reports back to initTaskDone. Header visibility depends on isEcard, which reads
     * the item that was just taken from the intent.
     */
    private void init() {
        Intent intent = getIntent();
        item = intent.getParcelableExtra(ARG_BOOK);
        isExpMode = intent.getBooleanExtra(ARG_EXP_MODE, false);
        evalEnabled = intent.getBooleanExtra(ARG_EVAL, false);
        showFeedback = intent.getBooleanExtra(ARG_SHOW_FEEDBACK, true);
        showThumbnail = intent.getBooleanExtra(SHOW_THUMBNAIL, true);
        bookId = intent.getStringExtra(ARG_BOOK_ID);
        String clickCatalogUrl = null;
        if (isEcard()) {
            simpleBack.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
        } else {
            simpleBack.setVisibility(View.GONE);
            header.setVisibility(View.VISIBLE);
        }
        if (item != null) {
            bookId = item.bookid;
            isHiq = item.hiq;
            evaluation = item.evaluation;
            clickCatalogUrl = item.catalogueurl;
        }
        showProgress("正在加载...");
        BookInitTask task = new BookInitTask(this);
        task.executeOnExecutor(singleThreadExecutor, bookId, clickCatalogUrl);
    }

    /**
     * newItem, when given, replaces item before any check, so download() can use it. A null book
     * or one without audio data gives an error dialog. A book without pages closes with a toast. A
     * booktype of fake asks the user to download again before closing. Only a book that passes
     * every check is stored and shown.
     */
    @Override
    public void initTaskDone(Book book, BookList.Item newItem) {
        hideProgress();
        if (newItem != null) {
            item = newItem;
            isHiq = item.hiq;
            evaluation = item.evaluation;
        }
        if (book == null) {
            showErrorDialog("无法打开书本", true);
            return;
        }
        if (book.bookpage == null || book.bookpage.isEmpty()) {
            toast("本书不支持点读");
            finish();
            return;
        }
        if (book.bookaudio == null) {
            showErrorDialog("无法打开书本", true);
            return;
        }
        if (!TextUtils.isEmpty(book.bookaudio.booktype) && book.bookaudio.booktype.equals("fake")) {
            new AlertDialog.Builder(this)
                    .setTitle("提示").setMessage("请更新书本后再使用，点击确定立刻更新")
                    .setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Called with false, download skips the downloaded and queued checks. It
                    // deletes and restarts the download unless item is null.
                    download(false);
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
            return;
        }
        this.book = book;
        bookPage = book.bookpage;
        initUI();
    }

    /**
     * With toast true, states 2 or 3 and state 1 stop early with a message; with toast false the
     * state is not checked. The stored copy is deleted before the new download starts, and a
     * type-4 SdkEvent reports it.
     */
    private void download(boolean toast) {
        if (item == null) {
            return;
        }
        int state = BookRepository.getInstance().getDownloadState(bookId);
        if (toast && (state == 2 || state == 3)) {
            toast("这本书已下载");
            return;
        }
        if (toast && state == 1) {
            toast("这本书已在下载队列");
            return;
        }
        Logger.i("start download: " + bookId);
        BookRepository.getInstance().deleteBook(bookId);
        BookRepository.getInstance().startDownload(bookId, item.downloadurl, item.bookname);
        toast(item.bookname + "开始下载");
        SdkEvent event = new SdkEvent(4);
        event.bookId = bookId;
        EventBus.getDefault().post(event);
    }

    /**
     * True only for an item whose clicktype is ecard. E-cards hide the header, the mode menu, the
     * click areas and the translation line.
     */
    private boolean isEcard() {
        return item != null && !TextUtils.isEmpty(item.clicktype) && item.clicktype.equals("ecard");
    }

    /**
     * Copies the bundled welcome.mp3 into the cache the first time, then plays the copy. If the
     * copy fails and no file exists, nothing plays.
     */
    private void playWelcome() {
        File dst = new File(getCacheDir(), "welcome_sound");
        if (!dst.exists()) {
            try {
                InputStream is = getAssets().open("welcome.mp3");
                Utils.inputStreamToFile(is, dst);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (dst.exists() && getAudioPlayer() != null) {
            getAudioPlayer().play(dst);
        }
    }

    /**
     * Changes the page under the trial limit: a page at or above getMaxExpPage shows the purchase
     * dialog instead of moving.
     */
    void setPage(int page) {
        if (isExpMode && page >= getMaxExpPage()) {
            showExpDialog("clickread");
        } else {
            mViewPager.setCurrentItem(page);
        }
    }

    /**
     * Returns 0 before the pager exists.
     */
    int getCurrent() {
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }

    /**
     * The saved last-read page is used only outside trial mode and only when it lies inside the
     * book. It is then reset to 0 in preferences, and onDestroy saves the page again. Otherwise
     * the book opens at the first page of the first catalog item, which also anchors the trial
     * limit.
     */
    private void initUI() {
        initCatalog();
        initAdapter();
        showPageNumber(0);
        int page = PreferenceUtil.getLastRead(this, bookId);
        if (!isExpMode && page > 0 && page < bookPage.size()) {
            PreferenceUtil.saveLastRead(this, bookId, 0);
            setPage(page);
        } else {
            // Uses the first catalog entry, so the book needs at least one bookitem.
            firstPageIndex = getFirstPageOfBookItem(book.bookaudio.bookitem.get(0));
            setPage(firstPageIndex);
        }

        // The tips overlay appears once per app version. It is inflated while the stored version
        // is below the current version code, and only the tap on the last tip stores the current
        // code. Taps step through tips2, tips5, tips3 and tips4 in that order.
        int version = PreferenceUtil.getSharePref(this, "click_read_version", 0);
        if (version < Utils.getVersionCode(this)) {
            ViewStub tipsContainer = (ViewStub) findViewById(R.id.tips_container);
            final View tipsView = tipsContainer.inflate();
            final View tip2 = tipsView.findViewById(R.id.tips2);
            final View tip3 = tipsView.findViewById(R.id.tips3);
            final View tip4 = tipsView.findViewById(R.id.tips4);
            final View tip5 = tipsView.findViewById(R.id.tips5);
            tip2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tip2.setVisibility(View.GONE);
                    tip5.setVisibility(View.VISIBLE);
                }
            });
            tip5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tip5.setVisibility(View.GONE);
                    tip3.setVisibility(View.VISIBLE);
                }
            });
            tip3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tip3.setVisibility(View.GONE);
                    tip4.setVisibility(View.VISIBLE);
                }
            });
            tip4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsView.setVisibility(View.GONE);
                    PreferenceUtil.setSharePref(ClickReadActivity.this, "click_read_version", Utils.getVersionCode(ClickReadActivity.this));
                }
            });
        }
        share.setVisibility(showFeedback ? View.VISIBLE : View.GONE);
        if (isEcard()) {
            readType.setVisibility(View.GONE);
        } else {
            readType.setVisibility(View.VISIBLE);
            // 前几次打开时播放菜单收起动画
            int count = PreferenceUtil.getSharePref(this, "arcmenu_open", 0);
            // The counter stops at 6, so the collapse animation plays on at most six openings
            // (counts 0 through 5).
            if (count < 6 && !menuExpanded) {
                count++;
                PreferenceUtil.setSharePref(this, "arcmenu_open", count);
                collapseMenu();
            }
        }

        // Reapplies full screen after the tips and menu views have been changed.
        if (systemUiHelper != null) {
            systemUiHelper.apply();
        }
    }

    /**
     * A null item or an empty pageindex falls back to page 0.
     */
    private int getFirstPageOfBookItem(Book.BookItem bookItem) {
        if (bookItem == null || bookItem.pageindex == null || bookItem.pageindex.length <= 0) {
            return 0;
        } else {
            return bookItem.pageindex[0];
        }
    }

    /**
     * Shows a 1-based counter, e.g. position 0 in a 12-page book reads 1/12. It refreshes the
     * thumbnail adapter, restarts the strip's auto-hide timer if the strip is visible, and scrolls
     * the strip to the page.
     */
    private void showPageNumber(int position) {
        pageNumberView.setText((1 + position) + "/" + bookPage.size());
        if (thumbnailAdapter != null) {
            thumbnailAdapter.notifyDataSetChanged();
        }
        if (thumbnailListView.getVisibility() == View.VISIBLE) {
            showThumbnail();
        }
        thumbnailListView.scrollToPosition(position);
    }

    /**
     * Needs bookPage to be set. It tags tracks with page positions, builds the thumbnail strip,
     * and only then creates PageAdapter, whose holder array is sized from bookPage.
     */
    private void initAdapter() {
        int index = 0;
        for (Book.BookPage bookPage : bookPage) {
            // Each track records its page position, and allTracks is sorted by TrackInfo's own
            // ordering. Continue and repeat read take "next" from this order. A page may have no
            // track list.
            if (bookPage.track_info != null) {
                for (Book.TrackInfo info : bookPage.track_info) {
                    info.pageIndex = index;
                    allTracks.add(info);
                }
            }
            index++;
        }
        Collections.sort(allTracks);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailListView.setLayoutManager(manager);
        thumbnailAdapter = new ThumbnailAdapter(this, bookPage);
        thumbnailListView.setAdapter(thumbnailAdapter);
        // Any scroll of the strip counts as activity and postpones its auto-hide.
        thumbnailListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                showThumbnail();
            }
        });
        showThumbnail();
        mAdapter = new PageAdapter(this);
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Does nothing when the intent disabled thumbnails. Otherwise it fades a hidden strip in and
     * reschedules hideRunnable 5 seconds out, removing the earlier post first so that only one
     * timer is pending.
     */
    private void showThumbnail() {
        if (showThumbnail) {
            if (thumbnailListView.getVisibility() == View.GONE) {
                ViewAnimator.showAnimated(thumbnailListView, 300);
            }
            thumbnailListView.removeCallbacks(hideRunnable);
            thumbnailListView.postDelayed(hideRunnable, 5000);
        }
    }

    /**
     * Posted by showThumbnail. It is skipped while the activity is finishing.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                hideThumbnail();
            }
        }
    };

    private void hideThumbnail() {
        if (thumbnailListView.getVisibility() == View.VISIBLE) {
            ViewAnimator.hideAnimated(thumbnailListView, 300);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            showPageNumber(position);
            // In normal mode, swiping away stops the track that was playing. Continue, repeat and
            // follow read lock the pager while they run.
            if (getAudioPlayer().getPlayState() == AudioTrack.PLAYSTATE_PLAYING && readMode == ReadMode.NORMAL) {
                getAudioPlayer().stopPlayThread();
            }
            // A swipe into the trial limit is undone by moving back one page, and the dialog
            // explains why.
            if (isExpMode && position >= getMaxExpPage()) {
                setPage(position - 1);
                showExpDialog("clickread");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds a flat list for CatalogAdapter, inserting a header whenever unit differs from the
     * previous item's. E.g. units A, A, B give header A, item, item, header B, item. An item that
     * follows one with an empty unit also gets a new header. Every item gets a running id,
     * including items hidden because clickread is false.
     */
    private void initCatalog() {
        ArrayList<Book.BookItem> catalogList = new ArrayList<>();
        String unit = null;
        int id = 0;
        for (Book.BookItem item : book.bookaudio.bookitem) {
            if (TextUtils.isEmpty(unit) || !unit.equals(item.unit)) {
                unit = item.unit;
                Book.BookItem unitItem = new Book.BookItem();
                unitItem.unit = unit;
                unitItem.isHeader = true;
                catalogList.add(unitItem);
            }
            item.id = id++;
            if (item.clickread) {
                catalogList.add(item);
            }
        }
        CatalogAdapter catalogAdapter = new CatalogAdapter(this, catalogList);
        mRecyclerView.setAdapter(catalogAdapter);
    }

    /**
     * Leaving continue, repeat or follow read through resetNormal also cancels any pending delayed
     * play before the page changes. REPEAT_SELECT is not reset here.
     */
    void onItemClick(Book.BookItem item) {
        catalogLayout.setVisibility(View.GONE);
        int destPage = getFirstPageOfBookItem(item);
        if (isExpMode && destPage >= getMaxExpPage()) {
            showExpDialog("clickread");
        } else {
            if (readMode == ReadMode.REPEAT || readMode == ReadMode.CONTINUE || readMode == ReadMode.FOLLOW_READ) {
                resetNormal();
            }
            setPage(destPage);
        }
    }

    void onCloseCatalog() {
        catalogLayout.setVisibility(View.GONE);
    }

    /**
     * Returns every mode to NORMAL. It ends follow mode on the current page, clears the repeat
     * start mark, cancels a pending delayed play and turns repeat-single off. It also hides all
     * mode and test overlays, stops the player and unlocks the pager. It does not clear
     * mCurrentTrackInfo or the repeat range fields.
     */
    public void resetNormal() {
        if (readMode == ReadMode.FOLLOW_READ) {
            PageViewHolder holder = mAdapter.getHolder(mViewPager.getCurrentItem());
            if (holder != null) {
                holder.readView.stopFollowMode();
            }
        }
        cleanSelectRect();
        if (pendingRunnable != null) {
            mViewPager.removeCallbacks(pendingRunnable);
        }
        readMode = ReadMode.NORMAL;
        repeatSingle = false;
        updateSingleRepeat();
        stopBtn.setVisibility(View.GONE);
        mPlayPauseView.setVisibility(View.GONE);
        showResultView.setVisibility(View.GONE);
        testingLayout.setVisibility(View.GONE);
        testTipLayout.setVisibility(View.GONE);
        testResultLayout.setVisibility(View.GONE);
        testDetailLayout.setVisibility(View.GONE);
        readType.setVisibility(View.VISIBLE);
        if (getAudioPlayer() != null) {
            getAudioPlayer().stopPlayThread();
        }
        cleanAllMark();
        translateView.setVisibility(View.GONE);
        mViewPager.setLocked(false);
        infoView.setVisibility(View.GONE);
    }

    /**
     * Starts at the first track of the shown page, in page list order. If the page's resources are
     * still loading, the tap does nothing. The pager is locked so that only nextTrack moves pages.
     */
    public void continueRead() {
        collapseMenu();
        hideThumbnail();
        if (readMode != ReadMode.NORMAL) {
            return;
        }
        Book.TrackInfo info = getFirstTrack(mViewPager.getCurrentItem());
        if (info == null) {
            showDialog("本页没有可点读内容，请选择其它页");
            return;
        }
        if (getCurrentPage().isResourcePrepared) {
            repeatSingle = false;
            updateSingleRepeat();
            readMode = ReadMode.CONTINUE;
            mViewPager.setLocked(true);
            stopBtn.setVisibility(View.VISIBLE);
            mPlayPauseView.setVisibility(View.VISIBLE);
            readType.setVisibility(View.GONE);
            playTrackInfo(info);
        }
    }

    /**
     * Listened time is the stop position minus track_austart. It is dropped when negative, or when
     * it exceeds the track's length by more than 0.3. E.g. austart 2.0, auend 4.0 and time 4.5
     * give 2.5, which is 0.5 over the 2.0 length and is ignored. Entries match through
     * ClickTrackInfo.equals, and a match is replaced by a new entry at the end holding the old
     * durations plus this one.
     */
    private void recordTrackPlayTime(Book.TrackInfo info, float time) {
        ClickTrackInfo item = new ClickTrackInfo();
        String trackId = String.valueOf(info.track_id);
        float playTime = time - info.track_austart;
        if (playTime < 0) {
            return;
        }

        if (playTime - (info.track_auend - info.track_austart) > 0.3) {
            return;
        }

        item.setBookId(bookId);
        item.setWordId(trackId);
        //读过的重复字点读信息
        boolean recorded = false;
        //判断现在的点读信息是否已经存在
        for (ClickTrackInfo infoItem : clickTrackInfos) {
            if (infoItem.equals(item)) {
                recorded = true;
                List<Float> playTimeList = infoItem.getDurations();
                // The list changes inside the for-each, and break follows at once, so the iterator
                // does not advance after the change.
                clickTrackInfos.remove(infoItem);
                playTimeList.add(playTime);
                ClickTrackInfo itemInfo = new ClickTrackInfo();
                itemInfo.setBookId(bookId);
                itemInfo.setWordId(trackId);
                itemInfo.setDurations(playTimeList);
                clickTrackInfos.add(itemInfo);
                break;
            }
        }
        if (!recorded) {
            List<Float> durations = new ArrayList<>();
            durations.add(playTime);
            item.setDurations(durations);
            clickTrackInfos.add(item);
        }
    }

    /**
     * Returns null when the page has no track list or an empty one.
     */
    private Book.TrackInfo getFirstTrack(int pageIndex) {
        ArrayList<Book.TrackInfo> trackInfo = getPage(pageIndex).track_info;
        return trackInfo == null || trackInfo.isEmpty() ? null : trackInfo.get(0);
    }

    /**
     * Enters REPEAT_SELECT, after which the next two track taps pick the range in clickTrack. Like
     * continueRead, it needs the shown page's resources to be ready.
     */
    public void repeatRead() {
        collapseMenu();
        hideThumbnail();
        if (readMode != ReadMode.NORMAL) {
            return;
        }

        if (getCurrentPage().isResourcePrepared) {
            resetNormal();
            readMode = ReadMode.REPEAT_SELECT;
            // Cleared after resetNormal because cleanSelectRect inside it needs the old start
            // track to find and clear that track's mark.
            repeatStartTrack = repeatStopTrack = null;
            infoView.setVisibility(View.VISIBLE);
            infoView.setText("第1步：请点击选择复读起始区域");
            readType.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Books without evaluation get an info dialog. Evaluation books without the ARG_EVAL
     * entitlement get the purchase dialog. The rest show the tips panel, but only from NORMAL
     * mode. The menu collapses in every case.
     */
    public void followRead() {
        if (evaluation) {
            if (evalEnabled) {
                if (readMode == ReadMode.NORMAL) {
                    followReadTips();
                }
            } else {
                showExpDialog("evaluation");
            }
        } else {
            showDialog("本书暂不支持跟读哦，请关注后续书本更新");
        }
        collapseMenu();
        hideThumbnail();
    }

    /**
     * Flips the menu state and slides the three mode buttons by 60, 120 and 180 dp, converted to
     * pixels, with matching fades.
     */
    public void onToggle() {
        if (menuExpanded) {
            menuExpanded = false;
            toggle.setImageResource(R.drawable.add);
            closeTranslate(continueRead, -Utils.dp2px(this, 60));
            closeTranslate(followRead, -Utils.dp2px(this, 120));
            closeTranslate(repeatRead, -Utils.dp2px(this, 180));
        } else {
            menuExpanded = true;
            toggle.setImageResource(R.drawable.sub);
            startTranslate(continueRead, -Utils.dp2px(this, 60));
            startTranslate(followRead, -Utils.dp2px(this, 120));
            startTranslate(repeatRead, -Utils.dp2px(this, 180));
        }
    }

    /**
     * Replays the closing animation even when the menu is already collapsed, and resets the toggle
     * icon.
     */
    public void collapseMenu() {
        menuExpanded = false;
        toggle.setImageResource(R.drawable.add);
        closeTranslate(continueRead, -180);
        closeTranslate(followRead, -360);
        closeTranslate(repeatRead, -540);
    }

    /**
     * Animates translationY by distance from its start value while fading alpha from 0.2 to 1 over
     * 500 ms; closeTranslate plays the reverse.
     */
    protected void startTranslate(View view, float distance) {
        final float translationY = view.getTranslationX();
        final ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "translationY", translationY,
                translationY + distance);
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", .2f, 1.0f);
        final AnimatorSet set = new AnimatorSet();
        set.play(moveY).with(alpha);
        set.setDuration(500);
        set.start();
    }

    private void closeTranslate(View view, float distance) {
        final float translationY = view.getTranslationX();
        final ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "translationY", translationY + distance,
                translationY);
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f, .2f);
        final AnimatorSet set = new AnimatorSet();
        set.play(moveY).with(alpha);
        set.setDuration(500);
        set.start();
    }

    /**
     * Prefers high-quality audio. getTrackMp3Url uses it to choose mp3url_hiq, and it is passed to
     * the repository when locating downloaded mp3 files.
     */
    private boolean isHiq;

    /**
     * Needs the current page's resources to be ready. It shows the panel holding the start button,
     * prepares the evaluation engine with engineCallback, and stores online_engine_mode as true,
     * so startFollowRead prefers an online engine unless the checkbox later turns it off.
     */
    private void followReadTips() {
        Book.BookPage page = getCurrentPage();
        if (!page.isResourcePrepared) {
            return;
        }
        testTipLayout.setVisibility(View.VISIBLE);
        PreferenceUtil.getSharePref(this, "engine_type", "offline_cs");
        PreferenceUtil.setSharePref(this, "online_engine_mode", true);
        initAiEngine();
        setAiEngineCallback(engineCallback);
    }

    /**
     * With online mode, a stored type of offline_cs becomes online_xf and any other stored type is
     * kept. Without online mode, or without network, offline_cs is used. Tested tracks have their
     * old scores cleared, the page switches to follow mode, and the first one plays. nextTrack
     * starts recording after each track's audio.
     */
    public void startFollowRead() {
        testTipLayout.setVisibility(View.GONE);
        String engineType = PreferenceUtil.getSharePref(this, "engine_type", "offline_cs");
        boolean onlineMode = PreferenceUtil.getSharePref(this, "online_engine_mode", false);
        if (onlineMode) {
            if (engineType.equals("offline_cs")) {
                engineType = "online_xf";
            }
        } else {
            engineType = "offline_cs";
        }
        if (!Utils.isNetworkConnected(this)) {
            engineType = "offline_cs";
        }
        setEngineType(engineType);
        currentTestTracks.clear();
        Book.BookPage page = getCurrentPage();
        if (page.track_info != null) {
            for (Book.TrackInfo info : page.track_info) {
                if (!TextUtils.isEmpty(info.track_txt) && !TextUtils.isDigitsOnly(info.track_txt)) {
                    currentTestTracks.add(info);
                }
            }
        }
        if (currentTestTracks.isEmpty()) {
            toast("本页没有可跟读内容，请选择其它页");
            resetNormal();
        } else {
            readMode = ReadMode.FOLLOW_READ;
            testFinished = false;
            for (Book.TrackInfo info : currentTestTracks) {
                info.score = null;
            }
            PageViewHolder holder = mAdapter.getHolder(mViewPager.getCurrentItem());
            if (holder != null) {
                holder.readView.startFollowMode();
            }
            mViewPager.setLocked(true);
            readType.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
            mPlayPauseView.setVisibility(View.GONE);
            showResultView.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            updateReadInfo();
            playTrackInfo(currentTestTracks.get(0));
        }
    }

    public void showResultDetail() {
        testResultLayout.setVisibility(View.GONE);
        testDetailLayout.setVisibility(View.VISIBLE);
    }

    public void retryTest() {
        testResultLayout.setVisibility(View.GONE);
        followReadTips();
    }

    /**
     * Refuses on the last page, or when the next page falls inside the trial limit. Otherwise it
     * moves on and shows the tips again so the user starts the next test.
     */
    public void nextTest() {
        if (mViewPager.getCurrentItem() == bookPage.size() - 1) {
            showDialog("当前已是最后一页");
        } else if (isExpMode && (mViewPager.getCurrentItem() + 1 >= getMaxExpPage())) {
            showExpDialog("clickread");
        } else {
            setPage(mViewPager.getCurrentItem() + 1);
            testResultLayout.setVisibility(View.GONE);
            followReadTips();
        }
    }

    /**
     * Captures the result card's drawing cache, writes it at quality 85 to eval_bmp in the public
     * Downloads directory, and posts a type-3 SdkEvent with the score text and that path.
     */
    public void shareResult() {
        SdkEvent event = new SdkEvent(3);
        event.score = resultScoreView.getText().toString();
        testResultView.setDrawingCacheEnabled(true);
        testResultView.buildDrawingCache();
        Bitmap bitmap = testResultView.getDrawingCache();
        File bmpFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "eval_bmp");
        Utils.compressBmpToFile(bitmap, 85, bmpFile);
        event.imgFilePath = bmpFile.getAbsolutePath();
        EventBus.getDefault().post(event);
    }

    public void quitTest() {
        testResultLayout.setVisibility(View.GONE);
        resetNormal();
    }

    public void closeResult() {
        testResultLayout.setVisibility(View.GONE);
    }

    public void closeDetail() {
        testDetailLayout.setVisibility(View.GONE);
    }

    public void showResult() {
        testResultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Connects evaluation engine events to this screen. onResult and onCancel both go through
     * handleEngineResult; cancel stores a null score, so the first unscored track, possibly the
     * same one, is tested again.
     */
    private AbsActivity.AiEngineCallback engineCallback = new AbsActivity.AiEngineCallback() {
        @Override
        public void onNetworkStateChanged() {
            if (Utils.isNetworkConnected(ClickReadActivity.this)) {
                startReadButton.setText("开始评测");
                startReadButton.setEnabled(true);
            } else {
                startReadButton.setText("请连接网络后重试");
                startReadButton.setEnabled(false);
            }
        }

        @Override
        public void onRecordStart() {
            if (!Utils.isNetworkConnected(ClickReadActivity.this)) {
                ClickReadActivity.this.toast("请检查网络");
                ClickReadActivity.this.resetNormal();
            }
            voiceTextView.setText("正在识别...");
            voiceProgressView.setProgress(0);
        }

        @Override
        public void onVolumeChanged(int volume) {
            Drawable drawable = voiceMicView.getDrawable();
            // Maps volume 0..100 onto drawable levels 1500..9000 with integer arithmetic, e.g.
            // volume 40 gives 1500 + 3000 = 4500.
            int level = 1500 + (7500 * volume / 100);
            drawable.setLevel(level);
        }

        @Override
        public void onProgress(long total, long time) {
            voiceProgressView.setMax((int) total);
            voiceProgressView.setProgress((int) time);
        }

        @Override
        public void onResult(String editText, List<String> wordList,
                             List<String> scoreList, String bestUserFile, String bestOriginFile) {
            handleEngineResult(editText, wordList, scoreList, bestUserFile, bestOriginFile);
        }

        @Override
        public void onCancel() {
            ClickReadActivity.this.toast("取消本次评测");
            ClickReadActivity.this.handleEngineResult(null, null, null, null, null);
        }

        @Override
        public void onError(boolean isContinue, String msg) {
            if (!TextUtils.isEmpty(msg)) {
                toast(msg);
            }
            // Recoverable errors ask the user to read again and restart recording for the same
            // track after 2 seconds. Other errors end the test through quitTest.
            if (isContinue) {
                voiceTextView.setText("请再读一次");
                voiceProgressView.setProgress(0);
                voiceTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startEngine();
                    }
                }, 2000);
            } else {
                quitTest();
            }
        }
    };

    /**
     * Stores the engine result on mCurrentTrackInfo, redraws the page and updates the counter.
     * Unless paused, it plays the first track still lacking a score. Once all are scored, it posts
     * a type-5 SdkEvent with per-track data and shows the average. Scores are parsed with
     * Integer.valueOf, so they are expected as whole-number strings.
     */
    private void handleEngineResult(String editText, List<String> wordList,
                                    List<String> scoreList, String bestUserFile, String bestOriginFile) {
        testingLayout.setVisibility(View.GONE);
        mCurrentTrackInfo.score = editText;
        mCurrentTrackInfo.words = wordList;
        mCurrentTrackInfo.scores = scoreList;
        mCurrentTrackInfo.filePath = bestUserFile;
        mCurrentTrackInfo.fileUrl = bestOriginFile;
        PageViewHolder holder = mAdapter.getHolder(mViewPager.getCurrentItem());
        if (holder != null) {
            holder.readView.invalidate();
        }
        updateReadInfo();
        // While paused, the result is kept but no next track starts; onResume replays
        // mCurrentTrackInfo instead.
        if (activityPaused) {
            return;
        }
        for (Book.TrackInfo info : currentTestTracks) {
            if (TextUtils.isEmpty(info.score)) {
                playTrackInfo(info);
                return;
            }
        }
        cleanAllMark();
        //跟读事件日志
        SdkEvent event = new SdkEvent(5);
        event.evaluation = new Record.EvaluationBean();
        event.evaluation.bookid = bookId;
        event.evaluation.page = getCurrentPage().page_name;
        event.evaluation.trackinfo = new ArrayList<>();

        int score = 0;
        for (Book.TrackInfo info : currentTestTracks) {
            score += Integer.valueOf(info.score);
            Record.TrackinfoBean trackinfo = new Record.TrackinfoBean();
            trackinfo.score = info.score;
            trackinfo.trackid = info.track_id;
            trackinfo.url = info.fileUrl;
            trackinfo.track_text = info.track_txt;
            event.evaluation.trackinfo.add(trackinfo);
        }
        // Integer division: scores 80, 90 and 71 sum to 241, and 241 / 3 shows 80.
        int totalScore = score / currentTestTracks.size();
        event.evaluation.total_score = String.valueOf(totalScore);
        EventBus.getDefault().post(event);

        resultScoreView.setText(String.valueOf(totalScore));
        testFinished = true;
        testResultLayout.setVisibility(View.VISIBLE);
        showResultView.setVisibility(View.VISIBLE);
        resultPager.setAdapter(new ResultPagerAdapter());
        pageIndicator.setViewPager(resultPager);
    }



    /**
     * One detail page per tested track, created after the test finishes. Each page can replay the
     * book's audio for the track or the user's recording stored in filePath.
     */
    private class ResultPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return currentTestTracks.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Book.TrackInfo trackInfo = currentTestTracks.get(position);
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.layout_score_result_detail, container, false);
            final TextView scoreView = (TextView) view.findViewById(R.id.detail_score);
            final TextView textView = (TextView) view.findViewById(R.id.detail_text);
            final LinearLayout wordsLayout = (LinearLayout) view.findViewById(R.id.detail_words_score);
            view.findViewById(R.id.detail_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    playTrackInfo(trackInfo);
                }
            });

            view.findViewById(R.id.detail_play_record).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAudioPlayer().stopPlayThread();
                    playAudioFile(trackInfo.filePath);
                }
            });
            container.addView(view);
            // The score string is parsed as a float and truncated, so 87.6 shows as 87.
            scoreView.setText(String.valueOf(Float.valueOf(trackInfo.score).intValue()));
            textView.setText(trackInfo.track_txt);
            if (trackInfo.words != null && !trackInfo.words.isEmpty()) {
                int i = 0;
                for (String word : trackInfo.words) {
                    // words and scores are parallel lists; the i-th score labels the i-th word.
                    String score = trackInfo.scores.get(i);
                    LinearLayout item = (LinearLayout) LayoutInflater.from(view.getContext())
                            .inflate(R.layout.layout_score_detail_word, wordsLayout, false);
                    TextView wordView = (TextView) item.findViewById(R.id.text1);
                    TextView scoreText = (TextView) item.findViewById(R.id.text2);
                    wordView.setText(word);
                    scoreText.setText(score + "分");
                    wordsLayout.addView(item);
                    i++;
                }
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private MediaPlayer mediaPlayer;

    /**
     * Reuses one MediaPlayer, resetting it before each new file. IO failures are only logged, and
     * nothing plays.
     */
    private void playAudioFile(String filePath) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            mediaPlayer.reset();
        }
        try {
            FileInputStream fis = new FileInputStream(filePath);
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders the range by track_id so nextTrack can stop at repeatStopTrack; e.g. picking id 12
     * then id 5 gives the range 5..12. Playback goes through the pending path with jumpPage true,
     * so the start track plays even on another page or in the same mp3.
     */
    private void startRepeatRead() {
        if (repeatStartTrack.track_id > repeatStopTrack.track_id) {
            Log.w(TAG, "start > stop, switch");
            final Book.TrackInfo info = repeatStartTrack;
            repeatStartTrack = repeatStopTrack;
            repeatStopTrack = info;
        }
        repeatSingle = false;
        updateSingleRepeat();
        toast("开始复读");
        readMode = ReadMode.REPEAT;
        mViewPager.setLocked(true);
        mPlayPauseView.setVisibility(View.VISIBLE);
        readType.setVisibility(View.GONE);
        mPendingTrackInfo = repeatStartTrack;
        tryPlayPendingTrackInfo(true);
    }

    /**
     * Counts tested tracks with a non-empty score, e.g. two of five scored reads 2/5.
     */
    private void updateReadInfo() {
        int finished = 0;
        for (Book.TrackInfo info : currentTestTracks) {
            if (!TextUtils.isEmpty(info.score)) {
                finished++;
            }
        }
        int total = currentTestTracks.size();
        infoView.setText("跟读评测中，已完成" + finished + "/" + total);
    }

    /**
     * A single-button dialog whose button only reapplies the full-screen helper.
     */
    private void showDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (systemUiHelper != null) {
                            systemUiHelper.apply();
                        }
                    }
                }).create().show();
    }

    /**
     * Keeps one PageViewHolder per live page in an array indexed by page, so getHolder returns
     * null for pages the pager has destroyed or not yet created. The class is static and reaches
     * activity state through the activity field.
     */
    private static class PageAdapter extends PagerAdapter {

        ClickReadActivity activity;
        private PageViewHolder[] holders;
        private int primaryPosition = -1;

        PageAdapter(ClickReadActivity activity) {
            this.activity = activity;
            // The array size is fixed from bookPage here, so the page list must not change length
            // afterwards.
            holders = new PageViewHolder[activity.bookPage.size()];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return activity.bookPage.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.i(TAG, "instantiateItem: " + position);
            final View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.layout_click_read, container, false);
            container.addView(view);
            // Each new page starts its image load and its resource check at once.
            holders[position] = new PageViewHolder(view, position, activity);
            holders[position].loadImage();
            holders[position].loadResources();
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Only logs when the primary page changes.
            if (primaryPosition != position) {
                Logger.e(TAG, "setPrimaryItem: " + position);
                primaryPosition = position;
            }
        }

        PageViewHolder getHolder(int position) {
            return holders[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.i(TAG, "destroyItem: " + position);
            container.removeView((View) object);
            // Cancelling the download and clearing the slot makes later getHolder calls see the
            // page as absent.
            if (holders[position] != null) {
                holders[position].cancelLoad();
                holders[position] = null;
            }
        }
    }

    /**
     * Owns one page's views and loading: the page image, and the audio and gif files its tracks
     * need. The two error buttons rerun the matching load. It is static and reaches shared state
     * through the activity field.
     */
    private static class PageViewHolder {

        ClickReadActivity activity;
        ClickReadView readView;
        View imageErrorLayout;
        View imageProgressLayout;
        View resErrorLayout;
        View resProgressLayout;
        TextView resLoadingText;
        ResourceDownloadTask loadTask;
        int pageIndex;

        public PageViewHolder(View v, int pageIndex, ClickReadActivity activity) {
            this.pageIndex = pageIndex;
            this.activity = activity;
            readView = (ClickReadView) v.findViewById(R.id.book_click_read);
            imageErrorLayout = v.findViewById(R.id.click_image_error_layout);
            imageProgressLayout = v.findViewById(R.id.click_image_progress);
            resErrorLayout = v.findViewById(R.id.click_res_error_layout);
            resProgressLayout = v.findViewById(R.id.click_res_progress);
            resLoadingText = (TextView) v.findViewById(R.id.click_res_loading_text);
            v.findViewById(R.id.click_image_error_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadImage();
                }
            });
            v.findViewById(R.id.click_res_error_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadResources();
                }
            });
            readView.setOnPhotoTapListener(activity);
            readView.setVideoCallback(activity);
        }

        /**
         * Forces a new resource check. playTrackInfo calls it when a track's mp3 is found neither
         * downloaded nor cached.
         */
        private void reloadPage() {
            activity.getPage(pageIndex).isResourcePrepared = false;
            loadResources();
        }

        /**
         * Collects the URLs still needed. These are gif extensions whose cache file is absent or
         * expired, and track mp3s with no downloaded copy and no fresh cache copy, without
         * duplicates. A page with no track list or nothing missing is marked prepared at once.
         * Otherwise any running task of this holder is cancelled and a new ResourceDownloadTask is
         * queued on the shared executor.
         */
        private void loadResources() {
            hideResError();
            Book.BookPage page = activity.getPage(pageIndex);
            if (page.isResourcePrepared) {
                return;
            }
            if (page.track_info == null) {
                Logger.w(TAG, "no track info: " + pageIndex);
                page.isResourcePrepared = true;
                return;
            }
            ArrayList<String> loadUrls = new ArrayList<>();
            for (Book.TrackInfo info : page.track_info) {
                if (!TextUtils.isEmpty(info.extend_url) && info.extend_type.equals("gif")) {
                    File cache = BookRepository.getInstance().getUrlCacheFile(info.extend_url);
                    if ((!cache.exists() || Utils.isFileExpired(cache)) && !loadUrls.contains(info.extend_url)) {
                        loadUrls.add(info.extend_url);
                    }
                }
                File mp3File = BookRepository.getInstance().getResourceFile(activity.bookId, info.mp3name, activity.isHiq);
                String mp3Url = activity.getTrackMp3Url(info);
                if (!mp3File.exists() && !TextUtils.isEmpty(mp3Url)) {
                    File mp3Cache = BookRepository.getInstance().getUrlCacheFile(mp3Url);
                    if ((!mp3Cache.exists() || Utils.isFileExpired(mp3Cache)) && !loadUrls.contains(mp3Url)) {
                        loadUrls.add(mp3Url);
                    }
                }
            }
            if (loadUrls.isEmpty()) {
                page.isResourcePrepared = true;
                Logger.d(TAG, "resource prepared: " + pageIndex);
                return;
            }
            cancelLoad();
            Logger.d(TAG, "start new load task: " + pageIndex);
            loadTask = new ResourceDownloadTask(this, pageIndex, loadUrls);
            loadTask.executeOnExecutor(activity.singleThreadExecutor);
        }

        private void cancelLoad() {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        private void showResProgress() {
            // These UI helpers check isFinishing because the download task can report back while
            // the activity is closing.
            if (!activity.isFinishing()) {
                resProgressLayout.setVisibility(View.VISIBLE);
            }
        }

        private void setLoadingText(String message) {
            if (!activity.isFinishing()) {
                resLoadingText.setText(message);
            }
        }

        /**
         * isResourcePrepared takes the task result, so after a failed download, taps on the page
         * do nothing until a retry succeeds.
         */
        private void finishLoad(boolean result) {
            if (!activity.isFinishing()) {
                resProgressLayout.setVisibility(View.GONE);
                activity.getPage(pageIndex).isResourcePrepared = result;
            }
        }

        private void showResError() {
            if (!activity.isFinishing()) {
                resErrorLayout.setVisibility(View.VISIBLE);
            }
        }

        private void hideResError() {
            if (!activity.isFinishing()) {
                resErrorLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Applies the bitmap and its pixel size to the read view and refreshes the thumbnails. For
         * non-e-card books it also restores the click-area setting and, in REPEAT_SELECT, re-marks
         * the chosen start track when it is on this page, since a recreated page view starts
         * without the mark.
         */
        private void showBitmap(Bitmap bitmap) {
            readView.setImageBitmap(bitmap);
            readView.setImageSize(bitmap.getWidth(), bitmap.getHeight());
            imageErrorLayout.setVisibility(View.GONE);
            imageProgressLayout.setVisibility(View.GONE);
            activity.thumbnailAdapter.notifyDataSetChanged();
            if (activity.isEcard()) {
                return;
            }
            Book.BookPage page = activity.getPage(pageIndex);
            boolean showReadArea = PreferenceUtil.getSharePref(activity, "click_read_area_show", false);
            if (showReadArea) {
                readView.showClickArea();
            } else {
                readView.hideClickArea();
            }
            if (activity.readMode == ReadMode.REPEAT_SELECT && activity.repeatStartTrack != null && page.track_info != null && !page.track_info.isEmpty() && page.track_info.contains(activity.repeatStartTrack)) {
                readView.selectTrack(activity.repeatStartTrack);
            }
        }

        /**
         * Gives the view the page's tracks first, then loads the bitmap from the downloaded book
         * file, a fresh URL cache file, or the network, in that order. Glide's memory and disk
         * caches are off, and a network image is saved to the URL cache at quality 90 after it is
         * shown. A local file that fails is deleted, so the retry button moves on to the next
         * source.
         */
        private void loadImage() {
            imageProgressLayout.setVisibility(View.VISIBLE);
            imageErrorLayout.setVisibility(View.GONE);
            final Book.BookPage page = activity.getPage(pageIndex);
            readView.setTrackInfo(page.track_info);
            final File downloadedFile = BookRepository.getInstance().getBookResourceFile(activity.bookId, page.page_name);
            if (downloadedFile != null && downloadedFile.exists()) {
                Logger.d("load downloaded image: " + pageIndex);
                com.bumptech.glide.Glide.with(activity).load(downloadedFile).asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        showBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        Logger.e("load downloaded image error, delete: " + pageIndex);
                        imageErrorLayout.setVisibility(View.VISIBLE);
                        imageProgressLayout.setVisibility(View.GONE);
                        downloadedFile.delete();
                    }
                });
            } else {
                final File cacheFile = BookRepository.getInstance().getUrlCacheFile(page.page_url);
                if (!cacheFile.exists() || Utils.isFileExpired(cacheFile)) {
                    Logger.d("load network image: " + pageIndex);
                    com.bumptech.glide.Glide.with(activity).load(Utils.encodeString(page.page_url)).asBitmap()
                            .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                            showBitmap(resource);
                            Utils.compressBmpToFile(resource, 90, cacheFile);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Logger.e("load network image error: " + pageIndex);
                            imageErrorLayout.setVisibility(View.VISIBLE);
                            imageProgressLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Logger.d("load cached image: " + pageIndex);
                    com.bumptech.glide.Glide.with(activity).load(cacheFile).asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                    showBitmap(resource);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    Logger.e("load cached image error, delete: " + pageIndex);
                                    imageErrorLayout.setVisibility(View.VISIBLE);
                                    imageProgressLayout.setVisibility(View.GONE);
                                    cacheFile.delete();
                                }
                            });
                }
            }
        }
    }

    /**
     * Downloads a page's missing URLs one by one into repository cache files and reports per-file
     * percentages. Each callback receives a holder that may be null and checks for that before
     * touching views.
     */
    private static class ResourceDownloadTask extends WeakAsyncTask<Void, Integer, Boolean, PageViewHolder> {

        ArrayList<String> urls;
        int doneCount;
        int totalCount;
        int pageIndex;

        ResourceDownloadTask(PageViewHolder holder, int pageIndex, ArrayList<String> urls) {
            super(holder);
            this.pageIndex = pageIndex;
            this.urls = urls;
        }

        @Override
        protected void onPreTask(PageViewHolder holder) {
            showWaitingHint(holder);
        }

        protected void showWaitingHint(PageViewHolder holder) {
            if (holder != null) {
                holder.showResProgress();
                holder.setLoadingText("资源等待下载中...");
            }
        }

        @Override
        protected Boolean runInBackground(PageViewHolder holder, Void... params) {
            return downloadAll(holder, params);
        }

        /**
         * The result starts as the network state, so with no network it is false even if every
         * file is skipped. A URL is fetched only when its cache file is absent or expired. A
         * failure marks the result false but the loop continues, while cancellation between files
         * returns false at once. doneCount counts the files started, for the progress label.
         */
        protected Boolean downloadAll(PageViewHolder holder, Void[] params) {
            if (holder == null) {
                return false;
            }
            long start = System.currentTimeMillis();
            final Context context = holder.activity.getApplicationContext();
            // 无网络时即使下载跳过也视为失败
            boolean ret = Utils.isNetworkConnected(context);
            totalCount = urls.size();
            Logger.i("need download url size: " + totalCount);
            for (String url : urls) {
                if (isCancelled()) {
                    return false;
                }
                ++doneCount;
                Logger.d("download: " + url);
                File cacheFile = BookRepository.getInstance().getUrlCacheFile(url);
                if (!cacheFile.exists() || Utils.isFileExpired(cacheFile)) {
                    if (!downloadFile(url, cacheFile)) {
                        ret = false;
                    }
                }
            }
            Logger.i("****spend time: " + (System.currentTimeMillis() - start));
            return ret;
        }

        /**
         * Forces a network fetch and streams into dest plus _tmp, then renames the temp file over
         * dest unless cancelled. Percent is 100 * bytes / contentLength, e.g. 5120 of 20480 bytes
         * gives 25, and it is published only when it changes. Returns true after the stream ends,
         * cancelled or not. On any exception it closes the response and stream, deletes dest and
         * returns false.
         */
        private boolean downloadFile(String url, File dest) {
            Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK)
                    .url(Utils.encodeString(url)).build();
            File tmp = new File(dest.getAbsolutePath() + "_tmp");
            Response response = null;
            FileOutputStream fos = null;
            try {
                response = BookRepository.getInstance().getHttpClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return false;
                }
                InputStream is = response.body().byteStream();
                fos = new FileOutputStream(tmp);
                byte[] buffer = new byte[10240];
                long len = 0;
                int length;
                long total = response.body().contentLength();
                int progress = -1;
                while (!isCancelled() && ((length = is.read(buffer)) > 0)) {
                    fos.write(buffer, 0, length);
                    len += length;
                    int percent = (int) (100 * len / total);
                    if (progress != percent) {
                        publishProgress(percent);
                        progress = percent;
                    }
                }
                fos.close();
                // The old file is deleted first so that renameTo has a free target.
                if (dest.exists()) {
                    dest.delete();
                }
                if (!isCancelled()) {
                    tmp.renameTo(dest);
                }
                is.close();
                return true;
            } catch (Exception e) {
                Utils.closeQuietly(response, fos);
                if (dest.exists()) {
                    dest.delete();
                }
                e.printStackTrace();
                return false;
            }
        }

        /**
         * onDownloadDone is empty, so a cancelled task does not call finishLoad, and the page
         * stays unprepared.
         */
        @Override
        protected void onCancelledTask(PageViewHolder holder, Boolean result) {
            onDownloadDone(holder, result);
        }

        protected void onDownloadDone(PageViewHolder holder, Boolean result) {
        }

        @Override
        protected void onProgressTask(PageViewHolder holder, Integer... values) {
            showDownloadProgress(holder, values);
        }

        /**
         * Builds a label such as 正在下载资源[2/3]...40% for the second of three files at 40 percent.
         */
        protected void showDownloadProgress(PageViewHolder holder, Integer... values) {
            if (holder != null) {
                int progress = values[0];
                holder.setLoadingText("正在下载资源[" + doneCount + "/" + totalCount + "]..." + progress + "%");
            }
        }

        @Override
        protected void onPostResult(PageViewHolder holder, Boolean result) {
            applyResult(holder, result);
        }

        /**
         * Hides the progress and stores the result on the page, then shows the retry layout when
         * the result is false.
         */
        protected void applyResult(PageViewHolder holder, Boolean result) {
            if (holder != null) {
                holder.finishLoad(result);
                if (!result) {
                    holder.showResError();
                }
            }
        }
    }

    /**
     * Indexes bookPage directly, so the book must have loaded and the index must be in range.
     */
    private Book.BookPage getPage(int pageIndex) {
        return bookPage.get(pageIndex);
    }

    private Book.BookPage getCurrentPage() {
        return getPage(mViewPager.getCurrentItem());
    }

    /**
     * Tap test in the same coordinates that onPhotoTap receives. Empty or inverted rectangles
     * never match. Left and top edges are inclusive and right and bottom edges exclusive, e.g.
     * left 0.1 and right 0.2 match x 0.1 but not x 0.2.
     */
    static boolean contains(Book.TrackInfo info, float x, float y) {
        if (info.track_left >= info.track_right || info.track_top >= info.track_bottom) {
            return false;
        }
        return x >= info.track_left && x < info.track_right
                && y >= info.track_top && y < info.track_bottom;
    }

    /**
     * Once the page's resources are ready, the first track in page order that contains the tap
     * handles it. A tap on no track shows the thumbnail strip in NORMAL mode when it is hidden,
     * and hides it otherwise.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        Logger.d(TAG, "onPhotoTap: x=" + x + ", y=" + y);
        if (systemUiHelper != null) {
            systemUiHelper.apply();
        }
        if (menuExpanded) {
            collapseMenu();
        }
        Book.BookPage page = getCurrentPage();
        if (page != null && page.isResourcePrepared && page.track_info != null) {
            for (Book.TrackInfo info : page.track_info) {
                if (contains(info, x, y)) {
                    clickTrack(info);
                    return;
                }
            }
        }
        if (readMode == ReadMode.NORMAL && thumbnailListView.getVisibility() == View.GONE) {
            showThumbnail();
        } else {
            hideThumbnail();
        }
    }

    /**
     * Clears the current track's highlight when a VideoEvent arrives on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoCompletion(VideoEvent event) {
        cleanCurrentTrackInfo();
    }

    /**
     * Picks VideoActivity on Ice Cream Sandwich MR1 and older and ExoVideoActivity on later
     * versions. It passes the tapped rectangle, rounded to integers, as the intent's source
     * bounds, with no transition animation.
     */
    @Override
    public void showVideo(String videoUrl, RectF src, float aspectRatio) {
        Logger.d("showVideo: " + videoUrl);
        Intent intent;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent = new Intent(this, VideoActivity.class);
        } else {
            intent = new Intent(this, ExoVideoActivity.class);
        }
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_size", aspectRatio);
        Rect rect = new Rect();
        src.round(rect);
        intent.setSourceBounds(rect);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same launch pattern as showVideo, but for GifActivity, and it also stops the track audio.
     */
    @Override
    public void showGif(String gifUrl, RectF src, float aspectRatio) {
        Logger.d("showGif: " + gifUrl);
        Intent intent = new Intent(this, GifActivity.class);
        intent.putExtra("gif_url", gifUrl);
        intent.putExtra("gif_ratio", aspectRatio);
        Rect rect = new Rect();
        src.round(rect);
        intent.setSourceBounds(rect);
        startActivity(intent);
        overridePendingTransition(0, 0);
        getAudioPlayer().stopPlayThread();
    }

    /**
     * In REPEAT_SELECT, the first tap marks the start and the second sets the stop and starts
     * repeat. In FOLLOW_READ, a finished test opens that track's result page, and an unfinished
     * one replays any testable track. Otherwise, a different track clears old marks, a track_id
     * outside the REPEAT range ends repeat, and the tapped track plays.
     */
    private void clickTrack(Book.TrackInfo info) {
        if (readMode == ReadMode.REPEAT_SELECT) {
            if (repeatStartTrack == null) {
                repeatStartTrack = info;
                PageViewHolder holder = mAdapter.getHolder(repeatStartTrack.pageIndex);
                if (holder != null) {
                    holder.readView.selectTrack(repeatStartTrack);
                }
                infoView.setText("第2步：请点击选择复读终点区域");
            } else {
                cleanSelectRect();
                repeatStopTrack = info;
                startRepeatRead();
                infoView.setVisibility(View.GONE);
            }
        } else if (readMode == ReadMode.FOLLOW_READ) {
            if (testFinished) {
                // A tapped track that was not tested gives index -1, which ViewPager clamps to the
                // first result page.
                int index = currentTestTracks.indexOf(info);
                resultPager.setCurrentItem(index);
                showResultDetail();
            } else if (!TextUtils.isEmpty(info.track_txt) && !TextUtils.isDigitsOnly(info.track_txt)) {
                playTrackInfo(info);
            }
        } else {
            if (mCurrentTrackInfo != null && !mCurrentTrackInfo.equals(info)) {
                cleanAllMark();
            }
            // A tap inside the range keeps REPEAT running, and nextTrack continues from the tapped
            // track.
            if (readMode == ReadMode.REPEAT && (info.track_id < repeatStartTrack.track_id || info.track_id > repeatStopTrack.track_id)) {
                resetNormal();
                toast("复读停止");
            }
            playTrackInfo(info);
        }
    }

    /**
     * Removes the selection mark of the repeat start track from its page, when that page has a
     * live holder.
     */
    private void cleanSelectRect() {
        if (repeatStartTrack != null) {
            PageViewHolder holder = mAdapter.getHolder(repeatStartTrack.pageIndex);
            if (holder != null) {
                holder.readView.clearSelectRect();
            }
        }
    }

    /**
     * Playing snapshots the playing track into playingTrackInfo so that a later stop still records
     * the track that was heard, even if mCurrentTrackInfo has moved on.
     */
    @Override
    public void playStateChange(int state) {
        super.playStateChange(state);
        if (state == AudioTrack.PLAYSTATE_PLAYING) {
            playingTrackInfo = mCurrentTrackInfo;
        }
        // clickTrackInfos becomes null in onDestroy, which stops any recording after the stats have been
        // posted. Stops more than 2 past track_auend, in the same units, are not recorded.
        if (state == AudioTrack.PLAYSTATE_STOPPED && null != clickTrackInfos) {
            if (currentTime - playingTrackInfo.track_auend > 2) {
                return;
            }
            recordTrackPlayTime(playingTrackInfo, currentTime);
        }
        // The play/pause icon shows pause only while audio plays.
        if (state == AudioTrack.PLAYSTATE_PLAYING) {
            mPlayPauseView.setImageResource(R.drawable.vector_pause);
        } else {
            mPlayPauseView.setImageResource(R.drawable.vector_play);
        }
    }

    /**
     * When focusChange reports the focus lost, every mode is reset, which also stops playback.
     */
    @Override
    public void focusChange(boolean hasFocus) {
        super.focusChange(hasFocus);
        if (!hasFocus) {
            resetNormal();
        }
    }

    /**
     * Positions are in ms. Crossing track_auend*1000 between two updates advances through
     * nextTrack(true), e.g. auend 3.2 triggers when updates go from 3150 to 3210. Crossing
     * track_austart*1000 redraws the highlight, which covers a track made current without a fresh
     * play because it shares the mp3. lastPlayTime 0 marks a fresh playback, so the start check is
     * skipped for that first update.
     */
    @Override
    public void playUpdate(int currentTime, int totalTime) {
        super.playUpdate(currentTime, totalTime);
        if (mCurrentTrackInfo == null) {
            return;
        }
        //自动切换
        if (lastPlayTime < (int) (mCurrentTrackInfo.track_auend * 1000) && currentTime >= (int) (mCurrentTrackInfo.track_auend * 1000)) {
            Logger.i(TAG, "[" + mCurrentTrackInfo.track_austart + "====" + lastPlayTime + "====>" + mCurrentTrackInfo.track_auend + "]---->" + currentTime);
            nextTrack(true);
        }
        //优化画框
        if (lastPlayTime != 0 && lastPlayTime <= (int) (mCurrentTrackInfo.track_austart * 1000) && currentTime >= (int) (mCurrentTrackInfo.track_austart * 1000)) {
            Logger.i(TAG, lastPlayTime + "---->[" + mCurrentTrackInfo.track_austart + "====" + currentTime + "====>" + mCurrentTrackInfo.track_auend + "]");
            drawCurrentTrackInfo();
        }
        lastPlayTime = currentTime;
    }

    /**
     * End of the mp3 file. nextTrack(false) lets CONTINUE and REPEAT play a pending track even
     * when its mp3 differs.
     */
    @Override
    public void playComplete() {
        super.playComplete();
        Logger.i(TAG, "###playComplete###");
        if (mCurrentTrackInfo != null) {
            nextTrack(false);
        }
    }

    /**
     * Shows the recording panel with the current track's text and starts the engine on that text.
     */
    private void startEngine() {
        testingLayout.setVisibility(View.VISIBLE);
        voiceTextView.setText("请跟读\n" + mCurrentTrackInfo.track_txt);
        startEngine(mCurrentTrackInfo.track_txt);
    }

    /**
     * Checked in order: FOLLOW_READ records or stops, repeatSingle replays, CONTINUE and REPEAT
     * take the next track in allTracks, and NORMAL clears and stops. playUpdate passes true when a
     * track's end is crossed while audio continues. In that case, a next track in another mp3
     * waits for playComplete, which calls again with false.
     */
    private void nextTrack(boolean mp3Completed) {
        if (readMode == ReadMode.FOLLOW_READ) {
            if (testFinished) {
                cleanCurrentTrackInfo();
                getAudioPlayer().stopPlayThread();
            } else {
                getAudioPlayer().stopPlayThread();
                startEngine();
            }
        } else if (repeatSingle) {
            playTrackInfo(mCurrentTrackInfo);
        } else if (readMode == ReadMode.CONTINUE) {
            //统计点读信息
            recordTrackPlayTime(mCurrentTrackInfo, currentTime);
            int index = allTracks.indexOf(mCurrentTrackInfo);
            // The last track in allTracks ends continue reading.
            if (index == allTracks.size() - 1) {
                Logger.w(TAG, "last track, stop continue read");
                resetNormal();
            } else {
                mPendingTrackInfo = allTracks.get(index + 1);
                if (!mp3Completed || checkSameTrackMp3()) {
                    tryPlayPendingTrackInfo(false);
                } else {
                    Logger.w(TAG, "next track need change mp3, wait mp3 complete");
                }
            }
        } else if (readMode == ReadMode.REPEAT) {
            recordTrackPlayTime(mCurrentTrackInfo, currentTime);
            // Reaching repeatStopTrack stops the player and restarts from repeatStartTrack with
            // jumpPage true, so it replays even when both tracks share one mp3.
            if (mCurrentTrackInfo.equals(repeatStopTrack)) {
                Logger.w(TAG, "last track, restart");
                getAudioPlayer().stopPlayThread();
                mPendingTrackInfo = repeatStartTrack;
                tryPlayPendingTrackInfo(true);
            } else {
                int index = allTracks.indexOf(mCurrentTrackInfo);
                mPendingTrackInfo = allTracks.get(index + 1);
                if (!mp3Completed || checkSameTrackMp3()) {
                    tryPlayPendingTrackInfo(false);
                } else {
                    Logger.w(TAG, "next track need change mp3, wait mp3 complete");
                }
            }
        } else if (readMode == ReadMode.NORMAL) {
            cleanCurrentTrackInfo();
            getAudioPlayer().stopPlayThread();
        }
    }

    /**
     * Clears the marks on every live page and hides the translation line.
     */
    private void cleanAllMark() {
        if (mAdapter != null) {
            for (PageViewHolder holder : mAdapter.holders) {
                if (holder != null) {
                    holder.readView.clearMark();
                }
            }
        }
        translateView.setVisibility(View.GONE);
    }

    /**
     * Clears the current track's highlight unless it is a gif track, whose mark stays; the
     * translation line is hidden either way. mCurrentTrackInfo itself is kept.
     */
    private void cleanCurrentTrackInfo() {
        if (mCurrentTrackInfo != null) {
            PageViewHolder holder = mAdapter.getHolder(mCurrentTrackInfo.pageIndex);
            if (holder != null &&
                    (TextUtils.isEmpty(mCurrentTrackInfo.extend_type) || !mCurrentTrackInfo.extend_type.equals("gif"))) {
                translateView.setVisibility(View.GONE);
                holder.readView.clearMark();
            }
            translateView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws nothing when the track's page has no live holder. The translation text comes from
     * track_genre and needs the stored translate flag and a non-e-card book.
     */
    private void drawCurrentTrackInfo() {
        PageViewHolder holder = mAdapter.getHolder(mCurrentTrackInfo.pageIndex);
        if (holder == null) {
            return;
        }
        boolean showTranslate = PreferenceUtil.getSharePref(this, "click_read_translate", true);
        if (!isEcard() && showTranslate && !TextUtils.isEmpty(mCurrentTrackInfo.track_genre)) {
            translateView.setVisibility(View.VISIBLE);
            translateView.setText(mCurrentTrackInfo.track_genre);
        } else {
            translateView.setVisibility(View.GONE);
        }
        holder.readView.drawTrack(mCurrentTrackInfo);
    }

    /**
     * Makes info current and highlights it, cancelling any pending delayed play. mp4 tracks only
     * stop the audio, and a track whose start equals its end is not played. The mp3 is the
     * downloaded file if present, otherwise the URL cache copy. If neither exists and the track
     * has no extend_type, the page's resources are reloaded. Playback seeks to track_austart in
     * ms, e.g. 2.35 becomes 2350.
     */
    private void playTrackInfo(Book.TrackInfo info) {
        Logger.i(TAG, "playTrackInfo: " + info);
        if (pendingRunnable != null) {
            mViewPager.removeCallbacks(pendingRunnable);
        }
        mCurrentTrackInfo = info;
        drawCurrentTrackInfo();
        if (!TextUtils.isEmpty(info.extend_type) && info.extend_type.equals("mp4")) {
            Logger.d("play mp4...");
            getAudioPlayer().stopPlayThread();
        } else {
            if (info.track_austart==info.track_auend){
                Logger.w("invalid play time...");
                return;
            }
            File file = BookRepository.getInstance().getResourceFile(bookId, info.mp3name, isHiq);
            if (!file.exists() && !TextUtils.isEmpty(getTrackMp3Url(info))) {
                file = BookRepository.getInstance().getUrlCacheFile(getTrackMp3Url(info));
            }
            lastPlayTime = 0;
            if (!file.exists()) {
                if (TextUtils.isEmpty(info.extend_type)) {
                    cleanAllMark();
                    PageViewHolder holder = mAdapter.getHolder(info.pageIndex);
                    holder.reloadPage();
                }
            } else if (getAudioPlayer() != null) {
                getAudioPlayer().playFileWithSpeed(file,
                        (int) (info.track_austart * 1000), 0, speed);
            }
        }
    }

    /**
     * Plays mPendingTrackInfo once its page is shown and prepared, retrying after 1 second through
     * PendingPlayRunnable. Reaching the trial limit ends the mode. A track on another page moves
     * the pager first and, if it shares the current mp3, becomes current at once so playUpdate
     * follows it without restarting audio. With jumpPage false and the same mp3, it is only made
     * current; otherwise it plays from its start.
     */
    private void tryPlayPendingTrackInfo(boolean jumpPage) {
        Logger.d(TAG, "tryPlayPendingTrackInfo: " + mPendingTrackInfo + ", force=" + jumpPage);
        if (isFinishing()) {
            return;
        }
        if (isExpMode && mPendingTrackInfo.pageIndex >= getMaxExpPage()) {
            resetNormal();
            showExpDialog("clickread");
            return;
        }
        if (mPendingTrackInfo.pageIndex != mViewPager.getCurrentItem()) {
            Logger.i(TAG, "jump to page and wait 1s: " + mPendingTrackInfo.pageIndex);
            cleanCurrentTrackInfo();
            if (checkSameTrackMp3()) {
                Logger.i(TAG, "same mp3, set current track: " + mPendingTrackInfo);
                mCurrentTrackInfo = mPendingTrackInfo;
            }
            setPage(mPendingTrackInfo.pageIndex);
            pendingRunnable = new PendingPlayRunnable(jumpPage);
            mViewPager.postDelayed(pendingRunnable, 1000);
            return;
        }
        if (!getPage(mPendingTrackInfo.pageIndex).isResourcePrepared) {
            pendingRunnable = new PendingPlayRunnable(jumpPage);
            mViewPager.postDelayed(pendingRunnable, 1000);
            return;
        }
        if (jumpPage || !checkSameTrackMp3()) {
            playTrackInfo(mPendingTrackInfo);
        } else {
            Logger.i(TAG, "set current track to: " + mPendingTrackInfo);
            mCurrentTrackInfo = mPendingTrackInfo;
        }
    }

    /**
     * True only when both tracks exist and the pending track's quality-aware mp3 URL is non-null
     * and equal to the current one's.
     */
    private boolean checkSameTrackMp3() {
        if (mCurrentTrackInfo == null || mPendingTrackInfo == null) {
            return false;
        }
        String currentUrl = getTrackMp3Url(mCurrentTrackInfo);
        String pendingUrl = getTrackMp3Url(mPendingTrackInfo);
        return pendingUrl != null && pendingUrl.equals(currentUrl);
    }

    /**
     * Uses mp3url_hiq when high quality is on and that URL is non-empty, otherwise mp3url.
     */
    private String getTrackMp3Url(Book.TrackInfo info) {
        if (isHiq && !TextUtils.isEmpty(info.mp3url_hiq)) {
            return info.mp3url_hiq;
        }
        return info.mp3url;
    }

    /**
     * Delayed retry of tryPlayPendingTrackInfo with force as jumpPage. Only the latest instance is
     * kept in pendingRunnable, which resetNormal and playTrackInfo cancel.
     */
    class PendingPlayRunnable implements Runnable {
        boolean force;

        PendingPlayRunnable(boolean force) {
            this.force = force;
        }

        @Override
        public void run() {
            tryPlayPendingTrackInfo(force);
        }
    }

    PendingPlayRunnable pendingRunnable;

    /**
     * Only the record-audio request is handled here; a grant continues straight into followRead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    followRead();
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    /**
     * On the main thread, a lost connection disables the start button, changes its text and turns
     * it gray. A restored connection enables it with the theme color.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetConnect(NetConnect netConnect) {
        if (netConnect.isNetConnect) {
            startReadButton.setEnabled(true);
            startReadButton.setText("开始评测");
            startReadButton.setBackgroundResource(R.color.rjtheme_color);
        } else {
            startReadButton.setEnabled(false);
            startReadButton.setText("请连接网络后重试");
            startReadButton.setBackgroundColor(Color.GRAY);
        }
    }

}
