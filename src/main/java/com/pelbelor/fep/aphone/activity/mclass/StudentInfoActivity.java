/*
 * Shows a student's profile page: basic info, praise avatars, PK tally, teacher stars, up to three
 * recordings and a gift grid, with a click handler for each section. Loading is a chain in
 * onFinish: the info response sends the recordings request, that sends the gifts request, that
 * sends the star count request, and only the star count response calls showStudentInfo, so
 * rendering sees the results of all four. Recordings play through the shared
 * MediaPlayerController; playSegments, the playback listener and the polling thread share
 * playingArc, playingRecord, segmentBase, totalDuration and resumeIndex. A gift's animation is
 * downloaded on first tap, and onEventMainThread opens its popup when the download succeeds.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.asyy.aphone.R;
import com.pelbelor.image.util.ImageUrls;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.api.request.PkCourseRequest;
import com.pelbelor.fep.aphone.api.request.PraiseRequest;
import com.pelbelor.fep.aphone.api.request.StudentGiftRequest;
import com.pelbelor.fep.aphone.api.request.StudentInfoRequest;
import com.pelbelor.fep.aphone.api.request.StudentRecordRequest;
import com.pelbelor.fep.aphone.api.request.StudentStarCountRequest;
import com.pelbelor.fep.aphone.config.FeatureSwitch;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.dialog.OralTestDialog;
import com.pelbelor.fep.aphone.event.DownloadEvent2;
import com.pelbelor.fep.aphone.event.PraiseChangedEvent;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.LessonNavigator;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.media.PlayerController;

import java.util.ArrayList;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.LogUtil;

public class StudentInfoActivity extends BaseActivity implements RequestListener {

    /**
     * Intent extra key written by launch and read in initData; a missing extra reads as 0, and
     * initData then sends no request.
     */
    private static final String EXTRA_UID = "uid";
    @ViewInject(R.id.ib_back)
    TextView backView;
    @ViewInject(R.id.tv_title)
    TextView titleText;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;
    // headImage
    @ViewInject(R.id.iv_head)
    SimpleDraweeView headImage;
    @ViewInject(R.id.tv_name)
    TextView nameText;//name text
    @ViewInject(R.id.tv_gold)
    TextView goldText;//gold text
    @ViewInject(R.id.tv_school)
    TextView schoolText;//school text
    @ViewInject(R.id.ib_edit)
    ImageButton editButton;//edit button

    // praise layout
    @ViewInject(R.id.tv_user_prise)
    TextView praiseText; //praise count text
    @ViewInject(R.id.ll_prise_user)
    LinearLayout praiseUserLayout;//who liked
    @ViewInject(R.id.ll_prise)
    LinearLayout praiseLayout;

    // pk layout
    @ViewInject(R.id.tv_record)
    TextView pkRecordText;
    @ViewInject(R.id.tv_record_more)
    TextView recordMoreText;
    @ViewInject(R.id.ll_record_tip)
    LinearLayout recordTipLayout;
    @ViewInject(R.id.ib_pk)
    ImageButton pkButton; //pk one

    // star layout
    @ViewInject(R.id.tv_star_tip)
    TextView starTipText;
    @ViewInject(R.id.ll_star_tip)
    LinearLayout starTipLayout;
    @ViewInject(R.id.ll_star0)
    LinearLayout starLayout0;
    @ViewInject(R.id.ll_star1)
    LinearLayout starLayout1;
    @ViewInject(R.id.ll_star)
    LinearLayout starLayout;

    //audio layout
    @ViewInject(R.id.tv_audio_tip)
    TextView audioTipText;
    @ViewInject(R.id.ll_audio_tip)
    LinearLayout audioTipLayout;
    @ViewInject(R.id.ll_audio)
    LinearLayout audioLayout;
    @ViewInject(R.id.rl_item1)
    RelativeLayout item1Layout;
    @ViewInject(R.id.rl_item2)
    RelativeLayout item2Layout;
    @ViewInject(R.id.rl_item3)
    RelativeLayout item3Layout;

    //      gift layout
    @ViewInject(R.id.tv_gift_tip)
    TextView giftTipText;
    @ViewInject(R.id.gv_gift)
    GridView giftGrid;
    @ViewInject(R.id.ll_gift)
    LinearLayout giftContainer;
    @ViewInject(R.id.sv_scroll)
    ScrollView scrollView;


    /**
     * Created in initData and released and set to null in onDestroy; onFinish uses it to start a
     * PK lesson.
     */
    public LessonNavigator lessonNavigator;
    /**
     * Null until the StudentInfoRequest response arrives; the praise click handler changes its
     * praise fields in place.
     */
    private StudentInfoEntity studentInfo;
    /**
     * Compared with the logged-in user's id throughout to choose between own-page and other-user
     * behaviour.
     */
    private long studentUid;
    /**
     * Shared instance from getInstance; stopped in onStop and released in onDestroy.
     */
    private MediaPlayerController audioPlayer;

    /**
     * Installed on the player by playSegments before each segment is played.
     */
    private PlayerController.PlaybackListener playbackListener;
    /**
     * Compared by reference with a tapped arc's tag to choose between toggling and starting over;
     * cleared when playback stops or the last segment completes.
     */
    private StudentRecordEntity playingRecord;
    //for progress arc
    private ProgressArc playingArc;
    /**
     * Started in the listener's onStart and interrupted in its onComplete.
     */
    private Thread progressThread;
    /**
     * Set by playSegments to the summed span of the segments before the one now playing.
     */
    private int segmentBase = 0;
    /**
     * Sum of all span times of the current record, set by startPlayback; the denominator of the
     * arc fraction.
     */
    private int totalDuration = 0;
    /**
     * Next segment index, stored when a segment ends while playback is paused or the activity is
     * stopped; togglePlayback replays from here.
     */
    private int resumeIndex = 0;
    /**
     * True from onStop until onResume; while set, a finished segment does not chain to the next
     * one.
     */
    private boolean paused = false;
    /**
     * Only the first three entries are bound to views; the whole list is passed to
     * StudentRecordActivity.
     */
    private ArrayList<StudentRecordEntity> studentRecords = new ArrayList<StudentRecordEntity>();
    /**
     * Foreground icon of a recording's arc when it is idle; pauseIcon is used while it plays.
     */
    private int playIcon = R.drawable.mclass_gray_play;
    /**
     * Prefix for the recordings and gifts section titles; initData replaces it when the page
     * belongs to another user.
     */
    private String selfLabel = "我";
    private int pauseIcon = R.drawable.mclass_gray_pause;
    /**
     * Filled from the StudentStarCountRequest response; 0 leaves the count out of the title and
     * paints no stars.
     */
    private int termStarCount = 0;
    private List<MyGiftEntity> giftList;
    /**
     * Gift last tapped in the grid; onEventMainThread looks up the download task by its id.
     */
    private MyGiftEntity selectedGift;
    /**
     * Built on the first call to showGiftPopup and reused by later calls.
     */
    private PopupWindow giftPopup;
    private SimpleDraweeView giftPopupImage;
    /**
     * Grid cell the popup is anchored to once the pending download succeeds.
     */
    private View pendingGiftView;//pending gift when click

    /**
     * Opens the page for the given user id, passed under EXTRA_UID.
     */
    public static void launch(Context context, long uid) {
        Intent intent = new Intent(context, StudentInfoActivity.class);
        intent.putExtra(EXTRA_UID, uid);
        context.startActivity(intent);
    }

    /**
     * Views must be injected before initEvents attaches listeners to them. Registering with
     * EventBus lets onEventMainThread receive download events; onDestroy unregisters.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mclass_student_info_activity);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initEvents();
        initData();
    }

    /**
     * On the user's own page the header is refilled from the locally held user info each time the
     * activity resumes, so changes to that info appear on return. An empty name falls back to the
     * id, and gold is divided by 100 with integer division, so 1234 shows as 12.
     */
    protected void onResume() {
        paused = false;

        if (studentUid == OwnApplicationLike.getUserId()) {
            nameText.setText(TextUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name) ? String.valueOf(OwnApplicationLike.getUserId()) : OwnApplicationLike.getUserInfo().real_name);
            String classesName = TextUtils.isEmpty(OwnApplicationLike.getUserInfo().class_name) ? "" : " " + OwnApplicationLike.getUserInfo().class_name;
            schoolText.setText(OwnApplicationLike.getUserInfo().school_name + classesName);
            goldText.setText(String.valueOf(OwnApplicationLike.getUserInfo().memberInfo.gold / 100));
            if (!TextUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
                headImage.setImageURI(ImageUrls.fromUrl(OwnApplicationLike.getUserInfo().avatar_url));
            } else {
                headImage.setImageURI(ImageUrls.fromResource(R.drawable.default_head));
            }
        }
        super.onResume();
    }

    /**
     * The activity is the click listener for every header and section view here; recording arcs
     * get it later in bindRecordItem.
     */
    @Override
    public void initEvents() {

        editButton.setOnClickListener(this);
        backView.setOnClickListener(this);
        praiseText.setOnClickListener(this);
        praiseLayout.setOnClickListener(this);
        pkButton.setOnClickListener(this);
        starTipLayout.setOnClickListener(this);
        audioTipLayout.setOnClickListener(this);
        recordTipLayout.setOnClickListener(this);
        initPlayer();
    }

    /**
     * Builds the listener that keeps the current arc's icon, style and progress in step with the
     * player's state changes.
     */
    private void initPlayer() {
        //for play audio;
        playbackListener = new PlayerController.PlaybackListener() {

            @Override
            public void onStop() {
                if (playingArc != null) {
                    playingArc.setStyle(-1);
                    playingArc.setProgress(0.0f, false);
                    playingArc.setForegroundResource(playIcon);
                    playingArc = null;
                }
                playingRecord = null;
            }

            @Override
            public void onStart() {
                // The icon changes only when the arc still carries the record being played.
                if (playingArc != null && playingArc.getTag() == playingRecord) {
                    playingArc.setForegroundResource(pauseIcon);
                    playingArc.setStyle(0);
                }
                // Polls the player every 50 ms while it is active and maps its position onto the
                // whole-record fraction. The loop ends when the player goes inactive or
                // onComplete interrupts the thread.
                progressThread = new Thread() {
                    @Override
                    public void run() {
                        while (audioPlayer.isActive()) {
                            // Read once: the main thread may clear playingArc in onStop.
                            ProgressArc arc = playingArc;
                            if (arc != null) {
                                arc.setProgress((segmentBase + audioPlayer.getPosition()) * 1.0f / totalDuration, false);
                            }
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                };
                progressThread.start();
            }

            @Override
            public void onPause() {
                if (playingArc != null) {
                    playingArc.setForegroundResource(playIcon);
                }
            }

            @Override
            public void onComplete() {
                // Ends the progress polling thread started in onStart.
                if (progressThread != null) {
                    progressThread.interrupt();
                }
            }
        };
        // The same controller instance serves playback, stop and release for this screen.
        audioPlayer = MediaPlayerController.getInstance();
    }
    /**
     * Reads the target uid; for another user it hides the edit button and swaps the label and
     * title. A uid of 0 sends no request and leaves the loading view untouched.
     */
    @Override
    public void initData() {
        lessonNavigator = new LessonNavigator(this);
        studentUid = getIntent().getLongExtra(EXTRA_UID, 0);
        if (studentUid != OwnApplicationLike.getUserId()) {  //someone else
            editButton.setVisibility(View.GONE);
            selfLabel = "TA";
            titleText.setText("TA的空间");
        }

        if (0 != studentUid) {
            loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
            // After an error, reload sends the first request again, which restarts the whole
            // four-step chain.
            loadingView.setOnReloadListener(new RequestLoadingView.OnReloadListener() {
                @Override
                public void onReload() {
                    loadingView.showLoading("正在加载学生信息，请稍候...");
                    executeRequest(RequestFactory.create(StudentInfoRequest.TYPE, studentUid), StudentInfoActivity.this);
                }
            });
            loadingView.showLoading("正在加载学生信息，请稍候...");
            executeRequest(RequestFactory.create(StudentInfoRequest.TYPE, studentUid), this);
        }
    }

    /**
     * Called only from the star count response; with no info loaded nothing is drawn.
     */
    private void showStudentInfo() {

        if (studentInfo != null) {
            showBaseInfo();
            showPraiseUsers();
            showPkRecord();

            showStars();

            showRecords();
            showGifts();

        }
    }

    /**
     * The praise count shows exactly below 10000 and in thousands with two decimals from there on,
     * so 15000 shows as 15.00K.
     */
    private void showBaseInfo() {
        nameText.setText(TextUtils.isEmpty(studentInfo.real_name) ? String.valueOf(studentUid) : studentInfo.real_name);
        schoolText.setText(studentInfo.school_name + (TextUtils.isEmpty(studentInfo.class_name) ? "" : " " + studentInfo.class_name));
        goldText.setText(String.valueOf(studentInfo.gold / 100));
        if (studentInfo.praise_count < 10000) {
            praiseText.setText(String.valueOf(studentInfo.praise_count));
        } else {
            praiseText.setText(String.format("%.2f", studentInfo.praise_count * 1.0f / 1000) + "K");
        }
        // An if_has_praise value of 1 marks the praise button as selected.
        praiseText.setSelected(studentInfo.if_has_praise == 1);
        if (TextUtils.isEmpty(studentInfo.avatar_url)) {
            headImage.setImageURI(ImageUrls.fromResource(R.drawable.default_head));
        } else {
            headImage.setImageURI(ImageUrls.fromUrl(studentInfo.avatar_url));
        }
    }

    /**
     * Fits as many 38 dp avatars as the row's measured width allows, capped by the list size; a
     * row about 380 dp wide shows at most 10. A width of 0 shows none, and items are appended to
     * whatever the row already holds.
     */
    private void showPraiseUsers() {
        int count = praiseUserLayout.getWidth() / DisplayUtils.dpToPx(this, 38.0f);
        if (studentInfo.praise_user_list != null && studentInfo.praise_user_list.size() > 0) {
            count = Math.min(count, studentInfo.praise_user_list.size());
            for (int i = 0; i < count; i++) {
                LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mclass_student_info_prise_item, praiseUserLayout, false);
                SimpleDraweeView imageView = (SimpleDraweeView) item.getChildAt(0);
                imageView.setImageURI(ImageUrls.fromUrl(studentInfo.praise_user_list.get(i).avatar_url));
                praiseUserLayout.addView(item);
            }
        }
    }

    /**
     * Builds win, loss and draw counts, each followed by a small grey label, as one HTML string.
     */
    private void showPkRecord() {
        pkRecordText.setText(Html.fromHtml(studentInfo.pk_win_count + "<font color='#3C3C3C'><small>胜</small> </font>" + studentInfo.pk_lost_count +
                "<font color='#3C3C3C'><small>负</small> </font>" + studentInfo.pk_draw_count + "<font color='#3C3C3C'><small>平</small></font>"));
        // The link to the full record list stays visible only on the user's own page.
        if (OwnApplicationLike.getUserId() != studentUid) {
            recordMoreText.setVisibility(View.GONE);
        }
    }

    /**
     * Gathers star image views from the two rows, first row first, and turns the first
     * min(termStarCount, views) of them red; 3 stars paint the first three views.
     */
    private void showStars() {
        // The count appears in parentheses only when it is nonzero.
        starTipText.setText("老师奖励的星星 "+(termStarCount==0?"":"("+ termStarCount + ")"));
        if (termStarCount > 0) {
            List<ImageView> starViewList = new ArrayList<ImageView>();
            for (int i = 0; i < starLayout0.getChildCount(); i++) {
                if (starLayout0.getChildAt(i) instanceof ImageView) {
                    starViewList.add((ImageView) starLayout0.getChildAt(i));
                }
            }
            for (int i = 0; i < starLayout1.getChildCount(); i++) {
                if (starLayout0.getChildAt(i) instanceof ImageView) {
                    starViewList.add((ImageView) starLayout1.getChildAt(i));
                }
            }
            int count = Math.min(termStarCount, starViewList.size());
            for (int i = 0; i < count; i++) {
                ImageView item = starViewList.get(i);
                item.setImageResource(R.drawable.mclass_student_red_star);
            }


        }
    }

    /**
     * Binds records to the three fixed item layouts in order, so five records fill all three and
     * two records fill the first two; an empty or null list hides the whole section.
     */
    private void showRecords() {
        if (studentRecords != null && studentRecords.size() != 0) {
            audioTipText.setText(selfLabel + "的闯关录音");
            List<View> recordViews = new ArrayList<View>();
            recordViews.add(item1Layout);
            recordViews.add(item2Layout);
            recordViews.add(item3Layout);
            int count = Math.min(recordViews.size(), studentRecords.size());
            for (int i = 0; i < count; i++) {
                StudentRecordEntity entity = studentRecords.get(i);
                View item = recordViews.get(i);
                bindRecordItem(item, entity);
            }

        } else {
            audioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each call injects a fresh holder from the item. The record is stored as the arc's tag, which
     * is how onClick recovers it and compares it by reference with playingRecord. The score uses
     * integer division by 100, so 8750 shows as 87 followed by the unit suffix.
     */
    private void bindRecordItem(View item, StudentRecordEntity entity) {
        RecordViewHolder holder = new RecordViewHolder();
        item.setVisibility(View.VISIBLE);
        ViewUtils.inject(holder, item);
        holder.titleText.setText(entity.name);
        holder.remarkText.setText((entity.grade_name + entity.volumn + " " + entity.unit_name).trim());
        holder.scoreText.setText(String.valueOf(entity.total_score / 100) + "分");
        holder.timeText.setText(entity.add_time_str);
        holder.recordIcon.setForegroundResource(playIcon);
        holder.recordIcon.setIntervalDP(0);
        holder.recordIcon.setLineWidthDP(2);
        holder.recordIcon.setOnClickListener(this);
        holder.recordIcon.setTag(entity);
    }

    /**
     * The title count adds up number across all entries, so two entries with 3 and 4 give 7.
     */
    private void showGifts() {
        if (giftList != null && giftList.size() != 0) {
            int giftCount = 0;
            for (MyGiftEntity gift : giftList) {
                giftCount += gift.number;
            }
            giftTipText.setText(selfLabel + "的礼物 (" + giftCount + ")");

            // Counts how many cells fit across, with one extra spacing added because n cells need
            // only n-1 gaps. With width 1000, spacing 20 and cell 180, (1000 + 20) / (20 + 180)
            // gives 5 columns; 12 gifts then need ceil(12 / 5) = 3 rows.
            int columns = (giftGrid.getWidth() + getResources().getDimensionPixelSize(R.dimen.mclass_grid_space))
                    / (getResources().getDimensionPixelSize(R.dimen.mclass_grid_space) + getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height));
            int row = (int) Math.ceil(giftList.size() * 1.0 / columns);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) giftGrid.getLayoutParams();
            // The grid gets an explicit height of rows times (spacing + cell), 600 in that
            // example, so all rows are laid out inside the ScrollView.
            params.height = row * (getResources().getDimensionPixelSize(R.dimen.mclass_grid_space) + getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height));
            giftGrid.setLayoutParams(params);

            giftGrid.setAdapter(new GiftAdapter());
            // Resets the ScrollView to the top 100 ms after the grid is filled and resized.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 100);
            // If the gift's animation file is already on disk the popup opens at once; otherwise
            // the tapped cell is kept and the popup waits for the download event.
            giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedGift = giftList.get(position);
                    if (FileUtils.exists(GiftImageHelper.getImagePath(selectedGift.dynamic_image_id))) {
                        showGiftPopup(view, selectedGift);
                    } else {
                        pendingGiftView = view;
                        downloadGift(selectedGift);
                    }
                }
            });


        } else {
            giftContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the gift's animation in a single resource entry and downloads it under the gift's id,
     * the same id onEventMainThread uses to find the task. The loading dialog shown here is hidden
     * by that handler.
     */
    private void downloadGift(MyGiftEntity gift) {
        showLoadingDialog();
        ArrayList<ResourceFileEn> resourceFiles = new ArrayList<ResourceFileEn>();
        ResourceFileEn resourceFile = new ResourceFileEn();
        resourceFile.id = gift.dynamic_image_id;
        resourceFile.url = gift.dynamic_image_url;
        resourceFile.size = 0;
        resourceFile.type = 1;
        resourceFiles.add(resourceFile);
        if (resourceFiles.size() != 0) {
            DownloadManager.get(gift.id).getDownloader().download(resourceFiles, null);
        }

    }


    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Centers the popup horizontally over the tapped cell, 10 px above it; a cell at x 100 and 200
     * wide with a 300 wide popup gives x = 100 + 100 - 150 = 50. The popup keeps the content view
     * inflated on its first call; each later inflation is only measured for size.
     */
    public void showGiftPopup(View parentView, MyGiftEntity gift) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.mclass_gift_pop, null);

        if (giftPopup == null) {
            giftPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            giftPopup.setFocusable(false);
            giftPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            giftPopup.setOutsideTouchable(true);

        }

        // Measuring with unspecified width and height yields the content's natural size, which the
        // placement math uses.
        contentView.measure(0, 0);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        int[] location = new int[2];
        parentView.getLocationOnScreen(location);
        // A popup already open is dismissed before it is shown at the new cell.
        if (giftPopup.isShowing()) {
            giftPopup.dismiss();
        }
        giftPopupImage = (SimpleDraweeView) giftPopup.getContentView().findViewById(R.id.sdv_icon);
        // Once the image decodes, the drawee's aspect ratio is set from it, so a 300 by 150 image
        // gives 2.0 and keeps its proportions.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                onImageReady(id, (ImageInfo) imageInfo, anim);
            }

            public void onImageReady(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                if (imageInfo != null) {
                    giftPopupImage.setAspectRatio(imageInfo.getWidth() * 1.0f / imageInfo.getHeight());
                }
            }
        };
        // Loads the animation from the local file path and starts any animation as soon as it is
        // ready.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(ImageUrls.fromFile(GiftImageHelper.getImagePath(gift.dynamic_image_id)))
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener).build();
        giftPopupImage.setController(controller);
        giftPopup.showAtLocation(parentView.getRootView(), Gravity.NO_GRAVITY, location[0] + parentView.getWidth() / 2 - width / 2, location[1] - height - 10);
    }

    /**
     * Dispatches every click by view id; recording arcs share one id and are told apart by their
     * tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_edit://if is self info
                // Repeats the own-page check as well as hiding the button in initData.
                if (studentUid == OwnApplicationLike.getUserId()) {
                    MeUserInfoActivity.launch(this);

                }
                break;
            // Praise toggles locally first: flag, selected state and count change before the
            // request is sent. The request carries 1 for praise and 2 for withdrawal, and a failed
            // PraiseRequest is ignored in onFinish and onFailure, so the local change stays.
            case R.id.tv_user_prise://like

                if (studentInfo.if_has_praise == 0) {
                    studentInfo.if_has_praise = 1;
                    v.setSelected(true);
                    studentInfo.praise_count++;
                } else {
                    studentInfo.if_has_praise = 0;
                    studentInfo.praise_count--;
                    v.setSelected(false);
                }
                // Same formatting rule as showBaseInfo.
                if (studentInfo.praise_count < 10000) {
                    praiseText.setText(String.valueOf(studentInfo.praise_count));
                } else {
                    praiseText.setText(String.format("%.2f", studentInfo.praise_count * 1.0f / 1000) + "K");
                }

                // notify listeners of the praise change
                EventBus.getDefault().post(new PraiseChangedEvent(studentUid, v.isSelected()));
                executeRequest(RequestFactory.create(PraiseRequest.TYPE,
                                studentUid, v.isSelected() ? 1 : 2, 2, 0),
                        this);

                break;
            case R.id.ll_prise: // click like,
                PriseInfoActivity.launch(this, studentUid);
                break;
            // With the feature switch off a dialog is shown; with it on, the history opens only on
            // the user's own page and the tap does nothing otherwise.
            case R.id.ll_record_tip: // oral test history
                if (!FeatureSwitch.isEnabled("ZHL_ORALTEST")) {
                    OralTestDialog.show(this, false, null);
                } else {
                    if (studentUid == OwnApplicationLike.getUserId()) {
                        SpokenPkRecordActivity.launch(this);
                    }
                }
                break;
            // Playback stops before the PK course request; onFinish hides the dialog and opens the
            // lesson.
            case R.id.ib_pk:
                if (!FeatureSwitch.isEnabled("ZHL_ORALTEST")) {
                    OralTestDialog.show(this, false, null);
                } else {
                    audioPlayer.stop();
                    showLoadingDialog();
                    executeRequest(RequestFactory.create(PkCourseRequest.TYPE, studentUid), this);
                    com.umeng.f.a_2.a(this, "class_operate", "type", "PK一下");
                }
                break;
            case R.id.ll_star_tip:
                StarRecordActivity.launch(this, studentUid);
                break;
            case R.id.ll_audio_tip:
                StudentRecordActivity.launch(this, studentRecords, studentUid);
                break;
            // Tapping the record already in play toggles pause and resume; tapping any other
            // record starts it from its first segment.
            case R.id.ib_record_icon:
                final ProgressArc arc = (ProgressArc) v;
                StudentRecordEntity record = (StudentRecordEntity) arc.getTag();
                if (playingRecord == record) {
                    togglePlayback(arc);
                } else {
                    startPlayback(arc);
                }
                break;
        }
    }

    /**
     * Setting paused makes a segment that finishes later store resumeIndex instead of chaining.
     */
    @Override
    public void onStop() {
        super.onStop();
        paused = true;
        audioPlayer.stop();
        playingRecord = null;
    }

    /**
     * Releases the player, the EventBus registration and the navigator.
     */
    @Override
    protected void onDestroy() {
        audioPlayer.release();
        EventBus.getDefault().unregister(this);
        lessonNavigator.release();
        lessonNavigator = null;
        super.onDestroy();
    }

    /**
     * Stops any current playback first, then returns without changes if the record, its URL list
     * or its span list is null. totalDuration is the sum of all spans, so spans [1500, 2500] give
     * 4000.
     */
    private void startPlayback(ProgressArc arc) {
        stopPlayback();
        StudentRecordEntity record = (StudentRecordEntity) arc.getTag();
        if (record == null || record.audio_url == null || record.audio_span_times == null) {
            return;
        }

        // Set before playSegments runs, so its check finds this arc's record current and shows the
        // pause icon.
        playingRecord = record;
        totalDuration = 0;
        List<Integer> spanTimes = record.audio_span_times;
        for (int i = 0; i < spanTimes.size(); i++) {
            totalDuration += spanTimes.get(i);
        }
        playSegments(arc, record.audio_url, spanTimes, 0);
    }

    public void stopPlayback() {
        audioPlayer.stop();
    }

    /**
     * A player that is active is paused. Otherwise a MEDIA_FINISHED state means a segment ended
     * while paused, so the chain restarts from resumeIndex on playingArc; any other state resumes
     * the player.
     */
    private void togglePlayback(ProgressArc arc) {
        if (audioPlayer.isActive()) {
            audioPlayer.pause();
        } else {
            StudentRecordEntity record = (StudentRecordEntity) arc.getTag();
            if (audioPlayer.getState().equals(PlayerController.PlayerState.MEDIA_FINISHED)) {
                playSegments(playingArc, record.audio_url, record.audio_span_times, resumeIndex);
            } else {

                audioPlayer.resume();
            }

        }

    }

    /**
     * 播放小段录音
     *
     * @param arc        动画控件
     * @param urls       录音文件
     * @param spanTimes  每段时长
     * @param startIndex 从第几段开始播放
     */
    private void playSegments(final ProgressArc arc, final List<String> urls, final List<Integer> spanTimes, final int startIndex) {
        // Plays one segment of a record and chains to the next one on completion. urls and
        // spanTimes are parallel lists (segment file and its duration), and startIndex must be a
        // valid index into both. Progress is shown against the whole record, so segmentBase holds
        // the summed duration of the segments already played.
        audioPlayer.setListener(playbackListener);
        // From here on the listener callbacks and the polling thread draw on this arc.
        playingArc = arc;
        StudentRecordEntity record = (StudentRecordEntity) playingArc.getTag();
        // The pause icon appears only when this arc's record is the one in play.
        if (record == playingRecord) {
            playingArc.setForegroundResource(pauseIcon);
        }
        segmentBase = 0;
        // For example, with spans [3000, 2000, 5000] and startIndex 2, segmentBase is 5000. A
        // player position of 1000 then draws 6000 / 10000 = 0.6 of the arc.
        if (startIndex > 0) {//获取开始播放的延迟时间
            for (int i = 0; i < startIndex; i++) {
                segmentBase += spanTimes.get(i);
            }
        }

        // Every segment but the last chains to the next one when it completes; with three URLs,
        // segments 0 and 1 chain and segment 2 ends playback. A single URL is played as the last
        // segment.
        if (startIndex < urls.size() - 1) {
            audioPlayer.playUrl(urls.get(startIndex),
                    new PlayerController.PlayCallback() {

                        @Override
                        public void onComplete() {
                            // When the player is paused or the activity is stopped as a segment
                            // ends, the next index is stored for togglePlayback instead of playing
                            // on.
                            if (audioPlayer.getState().equals(PlayerController.PlayerState.MEDIA_PAUSED) || paused) {
                                resumeIndex = startIndex + 1;
                            } else {
                                playSegments(arc, urls, spanTimes, startIndex + 1);
                            }
                        }
                    }, spanTimes.get(startIndex));
        } else {
            audioPlayer.playUrl(urls.get(startIndex),
                    new PlayerController.PlayCallback() {
                        @Override
                        public void onComplete() {
                            // After the last segment the arc returns to idle and the record is
                            // cleared, so the next tap starts from the beginning.
                            if (playingArc != null) {
                                playingArc.setStyle(-1);
                                playingArc.setForegroundResource(playIcon);
                                playingArc.setProgress(0.0f, false);
                            }
                            playingRecord = null;
                        }
                    }, spanTimes.get(startIndex));

        }
    }

    /**
     * On success each step of the load chain sends the next request; the PK course response stands
     * apart and opens a lesson.
     */
    @Override
    public void onFinish(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case StudentInfoRequest.TYPE:
                    studentInfo = (StudentInfoEntity) response.getData();
                    executeRequest(RequestFactory.create(StudentRecordRequest.TYPE, studentUid, 0), this);
                    break;
                case StudentRecordRequest.TYPE:
                    studentRecords = (ArrayList) response.getData();
                    executeRequest(RequestFactory.create(StudentGiftRequest.TYPE, studentUid), this);
                    break;
                case PkCourseRequest.TYPE: {
                    hideLoadingDialog();
                    PkCourseIdEntity pkCourse = (PkCourseIdEntity) response.getData();
                    // A course id of 0 means no course was found, so a message is shown and no
                    // lesson starts.
                    if (pkCourse.course_id == 0) {
                        showToast("没有找到合适的关卡，暂时不能PK。叫上他一起练口语完成闯关吧！");
                        break;
                    }
                    LessonEntity lesson = new LessonEntity();
                    lesson.lesson_id = pkCourse.course_id;
                    lesson.star = 1;
                    // Practice on the own page uses startLesson; for another user the lesson is
                    // started against that user's id.
                    if (studentUid == OwnApplicationLike.getUserId()) {
                        lessonNavigator.startLesson(lesson, 4);
                    } else {
                        lessonNavigator.startLessonWithUser(lesson, 3, studentUid);
                    }
                }
                break;
                case StudentGiftRequest.TYPE: {
                    giftList = (List<MyGiftEntity>) response.getData();
                    executeRequest(RequestFactory.create(StudentStarCountRequest.TYPE, studentUid), this);
                }
                break;
                case StudentStarCountRequest.TYPE:
                    termStarCount = ((StudentStarCountEntity) response.getData()).term_star_count;
                    showStudentInfo();
                    // The loading view is hidden 500 ms after the page is drawn.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hideLoading();
                        }
                    }, 500);
                    break;
                default:
                    break;
            }
        } else {
            switch (request.getType()) {
                case PraiseRequest.TYPE:
                    break;
                case PkCourseRequest.TYPE:
                    showToast(response.getMessage());
                    break;
                default:
                    loadingView.showError(response.getMessage());
                    break;
            }
        }
    }

    /**
     * Network failures map to the same per-type handling as unsuccessful responses.
     */
    @Override
    public void onFailure(Request request, String errMsg) {
        switch (request.getType()) {
            case PraiseRequest.TYPE:
                break;
            case PkCourseRequest.TYPE:
                showToast(errMsg);
                break;
            default:
                loadingView.showError(errMsg);
                break;
        }

    }

    /**
     * Reacts only to the task for selectedGift; a task still loading is ignored. Failure, pause
     * and success each hide the dialog and remove the task, so a later tap downloads again, and
     * only success opens the popup at pendingGiftView.
     */
    public void onEventMainThread(DownloadEvent2 event) {
        DownloadTask downloadTask = DownloadTask.find(selectedGift.id);
        if (downloadTask != null) {
            if (!downloadTask.getState().equals(DownloadEvent2.DownloadState.LOADING)) {
                if (downloadTask.getState().equals(DownloadEvent2.DownloadState.FAILURE)) {
                    LogUtil.log("download", "Failure");
                    hideLoadingDialog();
                    DownloadTask.remove(selectedGift.id);
                } else if (downloadTask.getState().equals(DownloadEvent2.DownloadState.PAUSE)) {
                    LogUtil.log("download", "PAUSE");
                    hideLoadingDialog();
                    DownloadTask.remove(selectedGift.id);
                } else if (downloadTask.getState().equals(DownloadEvent2.DownloadState.SUCCESS)) {
                    LogUtil.log("download", "SUCCESS");
                    hideLoadingDialog();
                    DownloadTask.remove(selectedGift.id);
                    showGiftPopup(pendingGiftView, selectedGift);
                }
            }
        }

    }

    /**
     * Reads giftList directly; getCount returns 0 while the list is null.
     */
    private class GiftAdapter extends BaseAdapter {

        public Object getItem(int i) {
            return getGiftAt(i);
        }

        @Override
        public int getCount() {
            return giftList == null ? 0 : giftList.size();
        }


        public MyGiftEntity getGiftAt(int i) {
            return giftList.get(i);
        }


        /**
         * Uses the gift's own id as the row id.
         */
        public long getItemId(int i) {
            return getGiftAt(i).id;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Reuses recycled cells, whose holder travels in the view tag, and rebinds icon and count
         * for the position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GiftViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(StudentInfoActivity.this).inflate(R.layout.mclass_student_gift_item, parent, false);
                holder = new GiftViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (GiftViewHolder) convertView.getTag();
            }
            MyGiftEntity gift = getGiftAt(position);
            holder.giftIcon.setImageURI(ImageUrls.fromUrl(gift.image_url));
            holder.countText.setText("(" + gift.number + ")");
            return convertView;
        }

        /**
         * Fields injected from the gift cell layout by ViewUtils.
         */
        private class GiftViewHolder {
            @ViewInject(R.id.sdv_gift_icon)
            private SimpleDraweeView giftIcon;
            @ViewInject(R.id.tv_coin)
            private TextView countText;
        }
    }

    /**
     * Fields injected from one record item layout in bindRecordItem; recordIcon is the arc that
     * carries the record tag and the click listener.
     */
    private class RecordViewHolder {
        @ViewInject(R.id.tv_title)
        private TextView titleText;
        @ViewInject(R.id.tv_remark)
        private TextView remarkText;
        @ViewInject(R.id.tv_score)
        private TextView scoreText;
        @ViewInject(R.id.tv_time)
        private TextView timeText;
        @ViewInject(R.id.ib_record_icon)
        private ProgressArc recordIcon;
    }
}
