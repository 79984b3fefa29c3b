/*
 * Drives the book SDK's screens in Robolectric and prints what each step did. open initialises the
 * SDK through ScreenTry and registers a catch-all EventBus subscriber. It may install a looping
 * microphone, then builds the screen, applies one tap and runs each action through act, reporting
 * effects with status and shot. act turns action names into direct calls or, through BUTTONS, into
 * R.id names it looks up by reflection. The "audioplayer" choice skips activities and drives an
 * AudioPlayer in player instead. Speaker.heard is reset before each action, so each heard figure
 * covers only that action.
 */
package run;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.downloader.DownloadTask;
import com.velvalix.booksdk.event.DownloadEvent;
import com.velvalix.booksdk.ui.AudioPlayer;
import com.velvalix.booksdk.ui.BookActivity;
import com.velvalix.booksdk.ui.CatalogAdapter;
import com.velvalix.booksdk.ui.ClickReadActivity;
import com.velvalix.booksdk.ui.ScreenTry;
import com.velvalix.booksdk.ui.Speaker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import bookplatform.BookPlatform;

import static org.robolectric.Shadows.shadowOf;

/**
 * The book screens against the platform stand-in: opens ClickReadActivity ("clickread") or
 * BookActivity ("book") on -Dbook (a sample book id, by its list item unless -Dbyid=true), taps
 * -Dtap (a track on the page as x,y fractions, or a list row), then runs -Dactions (see the README)
 * one by one, printing what each gave and the events posted and saving a screenshot of each to
 * target/run/. "audioplayer" runs the actions on an AudioPlayer of -Dinput (an mp3 file or url).
 */
public class BookScreens {
    /** Action names for the buttons they press, by id name; the first found on the screen. */
    static final Map<String, String> BUTTONS = new HashMap<>();
    /**
     * Skips any Context subclass and DownloadTask when serialising events, so an event holding an
     * activity or a task prints without walking into it; no field is ever skipped.
     */
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        public boolean shouldSkipClass(Class<?> c) {
            return Context.class.isAssignableFrom(c) || c == DownloadTask.class;
        }
    }).create();
    /**
     * The text of the last printed event; an event whose text equals it is not printed again.
     */
    String lastEvent;

    static {
        // Flat pairs of action name and id name; "|" separates ids tried in order, so "play" tries
        // audio_playpause first and then play_pause.
        String[] pairs = {"continue", "continue_read", "repeat", "repeat_read", "single", "repeat_option",
                "area", "read_area", "follow", "follow_read", "start", "start_read", "share", "result_share",
                "stop", "stop_read", "play", "audio_playpause|play_pause", "mode", "audio_mode",
                "ab", "audio_ab_mode", "back3", "audio_previous", "forward3", "audio_next",
                "retry", "result_retry", "next", "result_next", "detail", "result_detail"};
        for (int i = 0; i < pairs.length; i += 2) {
            BUTTONS.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * A parameter of type Object makes EventBus, which by default also delivers events to
     * subscribers of their supertypes, send every posted event here.
     */
    @Subscribe
    public void onEvent(Object event) {
        // A DownloadEvent is printed through its downloadInfo's toString instead of Gson.
        String text = event instanceof DownloadEvent ? String.valueOf(((DownloadEvent) event).downloadInfo) : GSON.toJson(event);
        if (!text.equals(lastEvent)) {
            System.out.println("  event " + event.getClass().getSimpleName() + ": " + (lastEvent = text));
        }
    }

    static void open(String what) throws Exception {
        BookPlatform platform = ScreenTry.initSdk();
        // Fixed qualifiers give screenshots a set size: 360×640 dp at xhdpi, that is 720×1280 px.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        EventBus.getDefault().register(new BookScreens());
        // An unset -Dactions splits to a single empty string, and both the action loop and player
        // treat that as no actions.
        String[] actions = System.getProperty("actions", "").split(",");
        if (what.equals("audioplayer")) {
            // Defaults to the url of page 1's mp3 for the sample book on the platform.
            player(System.getProperty("input", platform.baseUrl() + "/res/" + BookPlatform.BOOK_ID + "/p1.mp3"), actions);
            return;
        }
        String bookId = System.getProperty("book", BookPlatform.BOOK_ID);
        boolean clickRead = what.equals("clickread");
        Class<? extends Activity> screen = clickRead ? ClickReadActivity.class : BookActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The item is looked up even when -Dbyid is set, because the fake branch needs its
        // catalogueurl.
        BookList.Item item = BookRepository.getInstance().getBookItem(RuntimeEnvironment.getApplication(), bookId);
        // Boolean.getBoolean is true only when the system property is the text "true".
        if (Boolean.getBoolean("byid")) {
            intent.putExtra(ClickReadActivity.ARG_BOOK_ID, bookId);
        } else {
            intent.putExtra(ClickReadActivity.ARG_BOOK, item);
        }
        intent.putExtra(ClickReadActivity.ARG_EVAL, true);
        intent.putExtra(ClickReadActivity.ARG_EXP_MODE, Boolean.getBoolean("trial"));
        if (Boolean.getBoolean("fake")) {
            // the book marked for an update: its cached catalogue says "fake"
            File catalogue = BookRepository.getInstance().getUrlCacheFile(item.catalogueurl);
            // The cache directory may not exist yet, so it is created before the file is written.
            catalogue.getParentFile().mkdirs();
            Files.write(catalogue.toPath(), "{\"bookaudio\":{\"booktype\":\"fake\"},\"bookpage\":[{}]}".getBytes());
        }
        if (System.getProperty("input") != null) {
            // The microphone source is installed before the screen is built, so any recording it
            // starts reads the looped input file.
            microphone(Run.pcm(new File(System.getProperty("input"))));
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        final Activity activity = controller.get();
        // The condition is never true, so this only ends at its 3000 ms limit.
        ScreenTry.await(() -> false, 3000);
        String tap = System.getProperty("tap");
        if (tap != null) {
            // On the click-read screen the two numbers are x and y fractions for onPhotoTap; on
            // the book screen the first number is the row index in the list.
            String[] xy = tap.split(",");
            if (clickRead) {
                ((ClickReadActivity) activity).onPhotoTap(null, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else {
                ViewGroup list = activity.findViewById(com.velvalix.booksdk.R.id.list);
                list.getChildAt(Integer.parseInt(xy[0])).performClick();
            }
            ScreenTry.await(() -> false, 1500);
        }
        View root = activity.getWindow().getDecorView();
        shot(root, what);
        // Byte count / 32 gives milliseconds of 16-bit mono sound at 16 kHz.
        System.out.println("audio heard: " + com.velvalix.booksdk.ui.Speaker.heard.size() / 32 + " ms");
        printTexts(root);
        // Stops at the first empty entry, so a trailing or double comma ends the run there.
        for (int i = 0; i < actions.length && !actions[i].isEmpty(); i++) {
            Speaker.heard.reset();
            System.out.println("> " + actions[i]);
            // act returns false only for wait, which has already waited, so the extra second is
            // skipped.
            if (act(controller, actions[i].split(":"))) {
                ScreenTry.await(() -> false, 1000);
            }
            status(activity);
            // A destroyed screen, for example after close, gets no screenshot.
            if (!activity.isDestroyed()) {
                shot(root, what + "-" + (i + 1));
            }
            // If the action started another activity, that activity is built from the intent and
            // given up to 10 s to finish on its own before it is shot.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started " + started.getComponent().getShortClassName() + " " + started.getExtras());
                Activity opened = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                ScreenTry.await(() -> opened.isFinishing(), 10000);
                shot(opened.getWindow().getDecorView(), what + "-" + (i + 1) + "-opened");
                System.out.println("  opened screen " + (opened.isFinishing() ? "closed itself" : "open"));
            }
        }
    }

    /** Runs an action on the screen; false when it waited itself. */
    static boolean act(ActivityController<? extends Activity> controller, String[] a) throws Exception {
        Activity activity = controller.get();
        // Read before the switch; ok and cancel cast it to AlertDialog, so with no dialog shown
        // they throw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (a[0]) {
            case "wait":
                ScreenTry.await(() -> false, Long.parseLong(a[1]));
                return false;
            case "ok":
            case "cancel":
                ((AlertDialog) dialog).getButton(a[0].equals("ok") ? -1 : -2).performClick();
                return true;
            case "tap":
                if (activity instanceof ClickReadActivity) {
                    ((ClickReadActivity) activity).onPhotoTap(null, Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                } else {
                    ((ViewGroup) activity.findViewById(R.id.list)).getChildAt(Integer.parseInt(a[1])).performClick();
                }
                return true;
            case "page":
                ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(Integer.parseInt(a[1]) - 1);
                return true;
            case "catalog":
                activity.findViewById(R.id.catalog).performClick();
                RecyclerView list = activity.findViewById(R.id.recyclerview);
                ScreenTry.await(() -> false, 300);
                // n counts only catalogue item rows among the visible children, so catalog:2
                // clicks the second such row and skips any other row type.
                for (int i = 0, n = 0; i < list.getChildCount(); i++) {
                    if (list.getChildViewHolder(list.getChildAt(i)) instanceof CatalogAdapter.CatalogItemHolder && ++n == Integer.parseInt(a[1])) {
                        list.getChildAt(i).performClick();
                    }
                }
                return true;
            case "video":
                ((ClickReadActivity) activity).showVideo(String.join(":", Arrays.copyOfRange(a, 1, a.length)), new RectF(), 16 / 9f);
                return true;
            case "speed":
                activity.findViewById(R.id.read_speed).performClick();
                ((SeekBar) activity.findViewById(R.id.speed_seekbar)).setProgress((int) ((Float.parseFloat(a[1]) - 0.5f) * 100));
                return true;
            case "seek":
                SeekBar bar = activity.findViewById(R.id.audio_seekbar);
                // For example, seek:5 sets progress 50.
                bar.setProgress(Integer.parseInt(a[1]) * 10);
                // setProgress does not end a touch, so the listener's onStopTrackingTouch is
                // called by hand, as a finger lift would.
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                return true;
            case "download":
            case "share":
                if (activity instanceof BookActivity) {
                    // Only on BookActivity are download and share options-menu items; elsewhere
                    // they fall through to the button lookup.
                    shadowOf(activity).clickMenuItem(a[0].equals("download") ? 99 : 100);
                    return true;
                }
                break;
            case "close":
                // Runs the lifecycle through to destroy, so status then prints "closed".
                controller.pause().stop().destroy();
                return true;
        }
        // A name not in BUTTONS is tried as an id name itself; a name that R.id lacks makes
        // getField throw NoSuchFieldException before the message below.
        for (String name : BUTTONS.getOrDefault(a[0], a[0]).split("\\|")) {
            View button = activity.findViewById(R.id.class.getField(name).getInt(null));
            if (button != null) {
                button.performClick();
                return true;
            }
        }
        // Reached when every listed id exists in R.id but none is on this screen.
        throw new IllegalArgumentException("no button " + a[0] + " on this screen");
    }

    /** What an action changed: the sound heard, a toast, a dialog, the screen's state. */
    static void status(Activity activity) throws Exception {
        System.out.println("  audio heard: " + Speaker.heard.size() / 32 + " ms");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("  toast: " + toast);
            // Reset so the next status reports only toasts shown after this one.
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        StringBuilder shown = new StringBuilder("  screen:");
        // Each name must be a field of R.id; any of these views that is shown is read as a
        // TextView.
        for (String name : new String[]{"page_number_view", "translate_view", "repeat_select_info", "voice_text",
                "result_score", "audio_current", "audio_duration", "audio_ab_time"}) {
            View view = activity.findViewById(R.id.class.getField(name).getInt(null));
            if (view != null && view.isShown()) {
                shown.append(" ").append(name).append("=").append(((TextView) view).getText());
            }
        }
        if (activity instanceof ClickReadActivity) {
            // The two stored settings are read with the defaults true and false.
            shown.append(" stored: translate=").append(PreferenceUtil.getSharePref(activity, "click_read_translate", true))
                    .append(" read_area=").append(PreferenceUtil.getSharePref(activity, "click_read_area_show", false));
        }
        System.out.println(activity.isDestroyed() ? "  closed" : shown);
    }

    /** The reader: the file's speech, then 1.2 s of silence, again and again. */
    static void microphone(byte[] pcm) {
        // The permission is granted so the screen's recording is allowed to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // copyOf pads with zeros: 38400 bytes at 32 bytes per ms is 1.2 s of silence after the
        // speech.
        final byte[] loop = Arrays.copyOf(pcm, pcm.length + 38400);
        final int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The read position wraps modulo the loop length, so the input repeats without end
                // and every read is filled in full.
                for (int i = 0; i < size; i++, at[0] = (at[0] + 1) % loop.length) {
                    data[offset + i] = loop[at[0]];
                }
                return size;
            }
        });
    }

    /** AudioPlayer on a file or url: each action, then the listener's calls and the position. */
    static void player(String source, String[] actions) throws Exception {
        // The player is given the book cache directory, where cacheFileFor places url downloads.
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication(), BookRepository.getInstance().getBookCacheDir());
        // Holds the latest playUpdate arguments, current and total, for the line printed after
        // each action.
        final Object[] position = {0, 0};
        // A dynamic proxy implements every listener method: playUpdate is stored, bufferUpdate is
        // dropped, and any other call is printed with its arguments.
        player.setListener((AudioPlayer.PlayerListener) Proxy.newProxyInstance(BookScreens.class.getClassLoader(),
                new Class<?>[]{AudioPlayer.PlayerListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("playUpdate")) {
                        position[0] = args[0];
                        position[1] = args[1];
                    } else if (!method.getName().equals("bufferUpdate")) {
                        System.out.println("  " + method.getName() + (args == null ? "" : Arrays.toString(args)));
                    }
                    return null;
                }));
        boolean url = source.startsWith("http");
        // With no actions given, the run plays and then waits 4000 ms.
        for (String action : actions.length > 1 || !actions[0].isEmpty() ? actions : new String[]{"play", "wait:4000"}) {
            String[] a = action.split(":");
            // For a url this is the cache file the player uses, which is what the range and speed
            // actions play.
            File file = url ? player.cacheFileFor(source) : new File(source);
            Speaker.heard.reset();
            System.out.println("> " + action);
            switch (a[0]) {
                case "play":
                    if (url) {
                        player.playUrl(source);
                    } else {
                        player.play(file);
                    }
                    break;
                case "pause":
                    player.pause();
                    break;
                case "resume":
                    player.resume();
                    break;
                case "seek":
                    player.seekToPercent(Integer.parseInt(a[1]));
                    break;
                case "forward":
                case "back":
                    player.seekRelative(Integer.parseInt(a[1]), a[0].equals("forward"));
                    break;
                case "range":
                    player.playFileRange(file, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    break;
                case "speed":
                    player.playFileWithSpeed(file, 0, 0, Float.parseFloat(a[1]));
                    break;
                case "stop":
                    player.stopPlayThread();
                    break;
                case "wait":
                    break;
                default:
                    throw new IllegalArgumentException("no player action " + a[0]);
            }
            // A wait action waits its own milliseconds; every other action is followed by 1000 ms.
            ScreenTry.await(() -> false, a[0].equals("wait") ? Long.parseLong(a[1]) : 1000);
            System.out.println("  at " + position[0] + " of " + position[1] + " ms, state " + player.getPlayState()
                    + ", audio heard " + Speaker.heard.size() / 32 + " ms" + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast " + ShadowToast.getTextOfLatestToast()));
            // Reset so the next action reports only its own toast.
            ShadowToast.reset();
        }
        player.release();
    }

    static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(Run.OUT, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  screenshot: " + png);
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children; the rest are walked
        // depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
