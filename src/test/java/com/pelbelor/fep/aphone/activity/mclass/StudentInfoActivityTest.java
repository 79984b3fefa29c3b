/*
 * Checks the student profile screen against the app's test server, where student 1001 is the
 * signed-in user. Before each test, StudentTries.start seeds that user and the recording lengths.
 * open builds the activity for a uid and waits for loading to end, and await steps the main
 * looper's clock until a condition holds. Tests compare the texts and views shown for another
 * student and for one's own profile. They then drive clicks for reload, praise, PK, playback,
 * gifts and links, reading back intents, toasts, dialogs, popups, logs and the server's JSON data.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.study.LessonActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.event.PraiseChangedEvent;
import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.MediaPlayerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import de.greenrobot.event.EventBus;

import static com.pelbelor.fep.aphone.activity.mclass.StudentTries.await;
import static com.pelbelor.fep.aphone.activity.mclass.StudentTries.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudentInfoActivityTest {
    private AppServer server;
    /**
     * Filled by onEvent only while this test object is registered on the default EventBus, which
     * only praisesAndUnpraises does.
     */
    private final List<PraiseChangedEvent> praiseEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StudentTries.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * EventBus finds this subscriber by its onEvent name and its PraiseChangedEvent parameter.
     */
    public void onEvent(PraiseChangedEvent event) {
        praiseEvents.add(event);
    }

    private static String text(StudentInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tests both edit and poll the object returned here, expecting it to be the data the
     * server answers from.
     */
    private JsonObject student(String uid) {
        return server.data().getAsJsonObject("students").getAsJsonObject(uid);
    }

    @Test
    public void opensAnotherStudentsProfileByUid() throws Exception {
        // 1002 is not the signed-in user, so the screen uses the third-person title and hides both
        // edit and the record link.
        StudentInfoActivity activity = open(1002);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading).getVisibility());
        assertEquals("TA的空间", text(activity, R.id.tv_title));
        assertEquals(View.GONE, activity.findViewById(R.id.ib_edit).getVisibility());
        assertEquals("李华", text(activity, R.id.tv_name));
        assertEquals("实验小学 三年级1班", text(activity, R.id.tv_school));
        assertEquals("12", text(activity, R.id.tv_gold));
        // A praise count of 12345 is shown in thousands with two decimals, as 12.35K.
        assertEquals("12.35K", text(activity, R.id.tv_user_prise));
        assertEquals("12胜 3负 2平", text(activity, R.id.tv_record));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_record_more).getVisibility());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ll_prise_user)).getChildCount());
        // Seven stars fill the first row's five places and the second row's first two, so index 1
        // of row 1 is red and index 2 is gray.
        assertEquals("老师奖励的星星 (7)", text(activity, R.id.tv_star_tip));
        ViewGroup row0 = activity.findViewById(R.id.ll_star0), row1 = activity.findViewById(R.id.ll_star1);
        assertEquals(R.drawable.mclass_student_red_star, shadowOf(((ImageView) row1.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mclass_student_gray_star, shadowOf(((ImageView) row1.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals("TA的闯关录音", text(activity, R.id.tv_audio_tip));
        View item3 = activity.findViewById(R.id.rl_item3);
        assertEquals(View.VISIBLE, item3.getVisibility());
        assertEquals("94分", ((TextView) item3.findViewById(R.id.tv_score)).getText().toString());
        assertEquals("三年级上册 Unit 3", ((TextView) item3.findViewById(R.id.tv_remark)).getText().toString());
        assertEquals("TA的礼物 (5)", text(activity, R.id.tv_gift_tip));
        assertEquals(2, ((GridView) activity.findViewById(R.id.gv_gift)).getAdapter().getCount());
        assertEquals(5, row0.getChildCount());
    }

    @Test
    public void ownProfileShowsEditAndMeAndCountsPraiseInThousandsFrom10000() throws Exception {
        // 1001 is the user StudentTries signs in, so edit and the record link show and the titles
        // use the first person.
        StudentInfoActivity activity = open(1001);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_edit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_record_more).getVisibility());
        assertEquals("我的空间", text(activity, R.id.tv_title));
        assertEquals("我的闯关录音", text(activity, R.id.tv_audio_tip));
        assertEquals("我的礼物 (1)", text(activity, R.id.tv_gift_tip));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_item2).getVisibility());
        // 9999 shows as a plain number. A click praises and brings the count to 10000, which
        // switches to 10.00K; a second click goes back to 9999.
        assertEquals("9999", text(activity, R.id.tv_user_prise));
        activity.findViewById(R.id.tv_user_prise).performClick();
        assertEquals("10.00K", text(activity, R.id.tv_user_prise));
        activity.findViewById(R.id.tv_user_prise).performClick();
        assertEquals("9999", text(activity, R.id.tv_user_prise));
    }

    @Test
    public void aFailedStepShowsTheErrorAndReloadStartsAgain() throws Exception {
        // Every gifts request now fails with status 500 and a message, so loading stops at its
        // error view.
        server.route("/api/student/gifts", (query, data) -> {
            throw new AppServer.Refusal(500, "礼物暂时不可用");
        });
        StudentInfoActivity activity = open(1002);
        ViewGroup loading = activity.findViewById(R.id.rl_loading);
        // The loading view's first child carries the server's message and its second is the reload
        // button, which open also waits on.
        assertEquals("礼物暂时不可用", ((TextView) loading.getChildAt(0)).getText().toString());
        assertEquals("", text(activity, R.id.tv_name));
        // Gifts are answered from the data again and the name is changed on the server, so seeing
        // the new name after reload shows that the info was fetched again.
        server.route("/api/student/gifts", (query, data) -> student(query.get("uid")).get("gifts"));
        student("1002").getAsJsonObject("info").addProperty("real_name", "李华华");
        loading.getChildAt(1).performClick();
        assertTrue(await(() -> loading.getVisibility() == View.GONE, 10000));
        assertEquals("李华华", text(activity, R.id.tv_name));
    }

    @Test
    public void praisesAndUnpraises() throws Exception {
        EventBus.getDefault().register(this);
        StudentInfoActivity activity = open(1002);
        View praise = activity.findViewById(R.id.tv_user_prise);
        JsonObject info = student("1002").getAsJsonObject("info");
        praise.performClick();
        // Selection changes at once on the click, while the server's count and flag are polled
        // afterwards, since the request completes later.
        assertTrue(praise.isSelected());
        assertTrue(await(() -> info.get("praise_count").getAsInt() == 12346 && info.get("if_has_praise").getAsInt() == 1, 5000));
        praise.performClick();
        assertFalse(praise.isSelected());
        assertTrue(await(() -> info.get("praise_count").getAsInt() == 12345 && info.get("if_has_praise").getAsInt() == 0, 5000));
        // One PraiseChangedEvent arrives per click, in click order, carrying the uid and the new
        // state.
        assertEquals(2, praiseEvents.size());
        assertEquals(1002, praiseEvents.get(0).uid);
        assertTrue(praiseEvents.get(0).praised);
        assertFalse(praiseEvents.get(1).praised);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Waits for whichever comes first, a started activity or a toast, then returns the intent, or
     * null when only a toast came.
     */
    private static Intent pk(StudentInfoActivity activity) throws Exception {
        activity.findViewById(R.id.ib_pk).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pkOpensTheLessonWithThatStudent() throws Exception {
        // The log is cleared first so that the PK click's analytics entry is the first under that
        // tag.
        ShadowLog.clear();
        Intent lesson = pk(open(1002));
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(302, ((LessonEntity) lesson.getSerializableExtra("lesson")).lesson_id);
        // Another student's profile gives mode 3; the own-profile test expects 4.
        assertEquals(3, lesson.getIntExtra("mode", 0));
        assertEquals(1002, lesson.getLongExtra("uid", 0));
        assertTrue(ShadowLog.getLogsForTag("analytics").get(0).msg.contains("class_operate type=PK一下"));
        // A LessonActivity built from the same intent must show the lesson, mode and uid it was
        // given.
        LessonActivity screen = Robolectric.buildActivity(LessonActivity.class, lesson).setup().get();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("关卡 302 模式 3 PK 1002", text.getText().toString());
    }

    @Test
    public void pkOnOwnProfileNoCourseAndOralTestOff() throws Exception {
        assertEquals(4, pk(open(1001)).getIntExtra("mode", 0));
        // A course id of 0 leaves no lesson to open, so the click gives a toast and no intent.
        student("1002").getAsJsonObject("pk_course").addProperty("course_id", 0);
        StudentInfoActivity activity = open(1002);
        assertNull(pk(activity));
        assertEquals("没有找到合适的关卡，暂时不能PK。叫上他一起练口语完成闯关吧！", ShadowToast.getTextOfLatestToast());
        // With this preference off, the click shows a dialog instead. It is clicked directly
        // rather than through pk, which waits for an intent or a toast.
        AppPreferences.putBoolean(activity, "FEATURE_ZHL_ORALTEST", false);
        activity.findViewById(R.id.ib_pk).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.oral_test_closed), shadowOf(dialog).getMessage().toString());
    }

    private void assertPlaying(String segment) {
        // Compares the player's data source with the segment's address on this server.
        // StudentTries gave the shadow player each segment's length, so playback ends on the
        // stepped clock.
        assertEquals(DataSource.toDataSource(server.url() + "/files/record/" + segment), shadowOf(MediaPlayerController.getInstance().mPlayer).getDataSource());
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which moves playback on.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsARecordingSegmentBySegmentPausesResumesAndEnds() throws Exception {
        ProgressArc arc = open(1002).findViewById(R.id.rl_item1).findViewById(R.id.ib_record_icon);
        // The first click starts playback, a second pauses and a third resumes, and the icon
        // switches between pause and play to match.
        arc.performClick();
        play(300);
        assertPlaying("1_1.wav");
        assertEquals(R.drawable.mclass_gray_pause, shadowOf(arc.getDrawable()).getCreatedFromResId());
        arc.performClick();
        assertEquals(R.drawable.mclass_gray_play, shadowOf(arc.getDrawable()).getCreatedFromResId());
        // 1000 ms spent paused must not leave the first segment.
        play(1000);
        assertPlaying("1_1.wav");
        arc.performClick();
        // After resuming, the segments follow in order, 1_2 then 1_3, as the clock passes their
        // lengths.
        play(350);
        assertPlaying("1_2.wav");
        play(450);
        assertPlaying("1_3.wav");
        // Progress is polled in real time, up to 100 waits of 10 ms, rather than by stepping the
        // looper clock.
        for (int i = 0; i < 100 && arc.getProgress() < 0.6f; i++) {
            Thread.sleep(10);
        }
        assertTrue(arc.getProgress() >= 0.6f);
        // Once the last segment ends, progress resets to 0, the player is inactive and the icon
        // shows play again.
        play(550);
        assertEquals(0, arc.getProgress(), 0);
        assertFalse(MediaPlayerController.getInstance().isActive());
        assertEquals(R.drawable.mclass_gray_play, shadowOf(arc.getDrawable()).getCreatedFromResId());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void showsAGiftDownloadingItsAnimatedImageFirst() throws Exception {
        // Deleting the cached image makes the first click download it.
        new File(GiftImageHelper.getImagePath(11)).delete();
        StudentInfoActivity activity = open(1002);
        GridView grid = activity.findViewById(R.id.gv_gift);
        // The result is not asserted here; the item clicks below need the two cells to be laid
        // out.
        await(() -> grid.getChildCount() == 2, 2000);
        grid.performItemClick(grid.getChildAt(0), 0, 1);
        assertTrue(await(() -> popup() != null && popup().isShowing(), 5000));
        assertTrue(new File(GiftImageHelper.getImagePath(11)).isFile());
        // After each showing, DownloadTask.find(1) must return null.
        assertNull(DownloadTask.find(1));
        popup().dismiss();
        // The second click finds the image on disk, so the popup must show at once without
        // waiting.
        grid.performItemClick(grid.getChildAt(0), 0, 1);
        assertTrue(popup().isShowing());
        assertNull(DownloadTask.find(1));
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        StudentInfoActivity own = open(1001);
        // expected[i] is the screen that links[i] must start on one's own profile.
        String[] expected = {MeUserInfoActivity.class.getName(), PriseInfoActivity.class.getName(), StudentRecordActivity.class.getName(), StarRecordActivity.class.getName(), SpokenPkRecordActivity.class.getName()};
        int[] links = {R.id.ib_edit, R.id.ll_prise, R.id.ll_audio_tip, R.id.ll_star_tip, R.id.ll_record_tip};
        for (int i = 0; i < links.length; i++) {
            own.findViewById(links[i]).performClick();
            assertEquals(expected[i], shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        }
        StudentInfoActivity other = open(1002);
        // On another student's profile, the record link starts nothing, the audio link passes that
        // student's 4 records, and praise opens the list of those who praised.
        other.findViewById(R.id.ll_record_tip).performClick();
        assertNull(shadowOf(other).getNextStartedActivity());
        other.findViewById(R.id.ll_audio_tip).performClick();
        Intent records = shadowOf(other).getNextStartedActivity();
        assertEquals(4, ((ArrayList<?>) records.getSerializableExtra("records")).size());
        other.findViewById(R.id.ll_prise).performClick();
        PriseInfoActivity praise = Robolectric.buildActivity(PriseInfoActivity.class, shadowOf(other).getNextStartedActivity()).setup().get();
        TextView names = (TextView) ((ViewGroup) praise.findViewById(android.R.id.content)).getChildAt(0);
        // The praisers load asynchronously, so the test waits until the text becomes the heading
        // followed by each praiser's name on its own line.
        assertTrue(await(() -> names.getText().toString().equals("赞过的人\n张小明\n王芳"), 5000));
    }
}
