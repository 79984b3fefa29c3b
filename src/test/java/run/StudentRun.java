/*
 * Drives the student profile screen against a server started by StudentTries, optionally with the
 * oral-test preference off. It captures the screen once, then performs each comma-separated tap in
 * turn. After each tap it reports what followed: an activity the tap started (built, laid out and
 * captured), otherwise the profile itself, then any toast, alert dialog or popup, each cleared so
 * the next tap reports only its own. pace lets the main looper's clock and real time advance
 * together, so the server's answers and the media player's progress arrive between steps.
 */
package run;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentTries;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.MediaPlayerController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The student profile of -Duid (1001 is the signed-in student, 1002 another one), then each tap of
 * -Dtap in turn (praise, pk, record1..3, gift1..2, edit, prise, stars, records, pkrecord), with
 * -Doraltest=off for the oral-test feature off. Writes student.png and one PNG a tap, prints the
 * visible texts and what each tap gave.
 */
public class StudentRun {
    static void run() throws Exception {
        AppServer server = StudentTries.start();
        if ("off".equals(System.getProperty("oraltest"))) {
            // Written before the activity opens, so the screen already sees the flag when it is
            // created.
            AppPreferences.putBoolean(RuntimeEnvironment.getApplication(), "FEATURE_ZHL_ORALTEST", false);
        }
        StudentInfoActivity activity = StudentTries.open(Long.parseLong(System.getProperty("uid", "1002")));
        // One second of looper and wall time, so server data has arrived before the first capture.
        pace(1000);
        show(activity, "student");
        String taps = System.getProperty("tap", "");
        // An empty property gives no taps; splitting "" would give one empty name, which tap
        // rejects.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            System.out.println("== tap " + tap);
            tap(activity, tap);
            // getNextStartedActivity consumes the intent, so each tap sees only activities started
            // since the previous one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("opened " + next.getComponent().getShortClassName());
                // The started class is loaded by name and run through setup with the tap's intent,
                // so it gets that intent's extras.
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                pace(1000);
                show(screen, "student-" + tap);
            } else {
                // With no new screen only the profile is captured, without printing its texts.
                shot(activity, "student-" + tap);
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                // Reset so the same toast is not printed again after a later tap.
                ShadowToast.reset();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
                // Dismissed so the isShowing check stays false for later taps while this dialog is
                // still the latest one.
                dialog.dismiss();
            }
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                System.out.println("gift popup shown");
                popup.dismiss();
            }
        }
        server.stop();
    }

    static void tap(StudentInfoActivity activity, String tap) throws Exception {
        // Parallel arrays: names[i] is the tap for ids[i], e.g. "stars" at index 4 clicks
        // ll_star_tip; both must keep the same order and length.
        String[] names = {"praise", "pk", "edit", "prise", "stars", "records", "pkrecord"};
        int[] ids = {R.id.tv_user_prise, R.id.ib_pk, R.id.ib_edit, R.id.ll_prise, R.id.ll_star_tip, R.id.ll_audio_tip, R.id.ll_record_tip};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(tap)) {
                View view = activity.findViewById(ids[i]);
                view.performClick();
                pace(1500);
                // After the click and its pause, a text view's current text and selected state
                // show what the tap changed.
                if (view instanceof TextView) {
                    System.out.println("text: " + ((TextView) view).getText() + (view.isSelected() ? " (selected)" : ""));
                }
                return;
            }
        }
        if (tap.startsWith("gift")) {
            GridView grid = activity.findViewById(R.id.gv_gift);
            // The suffix is 1-based, so "gift2" clicks position 1; getChildAt indexes visible
            // children, which here match adapter positions only while the grid starts at item 0.
            int position = Integer.parseInt(tap.substring(4)) - 1;
            grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
            pace(1500);
        } else if (tap.startsWith("record")) {
            int[] items = {R.id.rl_item1, R.id.rl_item2, R.id.rl_item3};
            // "record3" gives substring "3", so items[2]; the arc inside that item is what gets
            // clicked.
            ProgressArc arc = activity.findViewById(items[Integer.parseInt(tap.substring(6)) - 1]).findViewById(R.id.ib_record_icon);
            arc.performClick();
            MediaPlayerController player = MediaPlayerController.getInstance();
            // Twenty samples 100 ms apart cover about two seconds of playback state and arc
            // progress.
            for (int i = 0; i < 20; i++) {
                pace(100);
                System.out.println("playing " + player.isActive() + " " + player.getState() + " position " + player.getPosition() + " arc " + String.format("%.2f", arc.getProgress()));
            }
        } else {
            throw new IllegalArgumentException("-Dtap=" + tap);
        }
    }

    /** Lets the clock of the main looper run with real time, so the server and players answer. */
    static void pace(long ms) throws InterruptedException {
        // Steps of 20 ms: pace(1000) runs 50 steps, each idling the looper 20 ms and sleeping 20
        // ms, so posted tasks and real threads advance together; a length that is not a multiple
        // of 20 rounds up.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static void show(Activity activity, String name) throws Exception {
        texts(shot(activity, name));
    }

    static View shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must be laid out first;
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(Run.OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        return root;
    }

    /**
     * Depth-first over the tree; an invisible or gone view hides its whole subtree, and line
     * breaks become " | " so each text stays on one output line.
     */
    static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
