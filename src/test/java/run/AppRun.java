/*
 * Runs single app features inside Robolectric and prints what each one did, one static method per
 * job. Each job reads its input from system properties and writes screenshots or copies under
 * Run.OUT. input() and idleFor are shared helpers: one gives the -Dinput path, the other moves the
 * main looper's clock on so posted and delayed work runs. The jobs that use the server start an
 * AppServer and stop it when done. The media jobs install a ShadowMediaPlayer info provider before
 * making their player, so the player reports the length that lengthMs measured.
 */
package run;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.AppTests;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.dubbing.AudioScoreIntroductionActivity;
import com.pelbelor.fep.aphone.entity.course.MaterialEntity;
import com.pelbelor.fep.aphone.material.MaterialDownloader;
import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.util.AppPreferences;
import com.pelbelor.fep.aphone.util.AudioRecorder;
import com.pelbelor.fep.aphone.util.ColorUtil;
import com.pelbelor.fep.aphone.util.GridSpacingItemDecoration;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.MusicPlayer;
import com.pelbelor.fep.aphone.util.PcResultHighlighter;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.ShareResultAdapter;
import com.pelbelor.fep.aphone.util.SmsCodeObserver;
import com.pelbelor.fep.aphone.util.SmsCodeObserverTest;
import com.pelbelor.fep.aphone.util.media.PlayerController;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;

import appserver.AppServer;
import zhl.common.request.Response;

import static org.robolectric.Shadows.shadowOf;

/** The app part's jobs for the runner (Run.java), each with the input given in -D properties. */
class AppRun {
    /**
     * Null when -Dinput is unset; scores and material handle that by using server data, while the
     * other jobs expect it to be set.
     */
    static String input() {
        return System.getProperty("input");
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due in
     * that span; no real time passes.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The score introduction screen: a PNG of it, its texts, then the VIP button and back. */
    static void intro() throws Exception {
        // setup() carries the activity through create, start and resume; the 100 ms idle then lets
        // posted layout work run before the window is drawn.
        AudioScoreIntroductionActivity activity = Robolectric.buildActivity(AudioScoreIntroductionActivity.class).setup().get();
        idleFor(100);
        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, which a window that was never laid
        // out would report, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(Run.OUT, "app-intro.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        // Each id is cast to TextView, and a missing view gives a NullPointerException here.
        for (int id : new int[]{R.id.tv_back, R.id.tv_title, R.id.btn_open_vip}) {
            System.out.println("text: " + ((TextView) activity.findViewById(id)).getText());
        }
        activity.findViewById(R.id.btn_open_vip).performClick();
        // The click's started intent is read back from the shadow; with no started activity this
        // is null and toUri throws.
        System.out.println("VIP opens: " + shadowOf(activity).getNextStartedActivity().toUri(0));
        activity.findViewById(R.id.tv_back).performClick();
        // True here shows that the back view's click called finish on the activity.
        System.out.println("back finishes: " + activity.isFinishing());
    }

    /** The ratio fetch from the server with -Dinput as its data file, then the levels of -Dscore. */
    static void scores() throws Exception {
        // Without -Dinput the default AppServer is used; with it, the server answers from that
        // data file and serves files from stubs/appserver/files.
        AppServer server = input() == null ? AppServer.start() : new AppServer(new File(input()), new File("stubs/appserver/files"));
        // The server url is stored under URL_CONFIG_KEY before fetchScoreAdjust runs, so the fetch
        // reads this address.
        AppPreferences.putString(OwnApplicationLike.getAppContext(), AppPreferences.URL_CONFIG_KEY, server.url());
        ScoreAdjustUtil.fetchScoreAdjust();
        // Waits up to 5000 ms for an object to appear under SCORE_ADJUST_KEY; if none appears,
        // saved prints false and the level calls still run.
        boolean saved = AppTests.idleUntil(() -> AppPreferences.readObject(OwnApplicationLike.getAppContext(), AppPreferences.SCORE_ADJUST_KEY) != null, 5000);
        System.out.println("ratio list saved: " + saved);
        server.stop();
        // -Dscore defaults to 80; text that is not a number throws NumberFormatException.
        float score = Float.parseFloat(System.getProperty("score", "80"));
        System.out.println("oral test ratio: " + ScoreAdjustUtil.getOralTestRatio());
        // Both levelOf and basicLevelOf are printed for every ScoreModule constant, with the same
        // score each time.
        for (ScoreAdjustUtil.ScoreModule module : ScoreAdjustUtil.ScoreModule.values()) {
            System.out.println(module + ": levelOf(" + score + ") = " + ScoreAdjustUtil.levelOf(score, module)
                    + ", basicLevelOf(" + score + ") = " + ScoreAdjustUtil.basicLevelOf(score, module));
        }
    }

    /** -Dtext coloured by the evaluation JSON file -Dinput. */
    static void highlight() throws Exception {
        String text = System.getProperty("text");
        SpannableString spannable = new SpannableString(text);
        // highlightPcResult adds its spans to spannable in place; the evaluation file is read as
        // UTF-8, and a new TextView on the application context is passed in as its view.
        PcResultHighlighter.highlightPcResult(spannable, new String(Files.readAllBytes(new File(input()).toPath()), "UTF-8"), new TextView(RuntimeEnvironment.getApplication()));
        // Only ForegroundColorSpans are reported, each with the text it covers; any colour other
        // than GREEN or RED prints as black.
        for (ForegroundColorSpan span : spannable.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            int color = span.getForegroundColor();
            System.out.println("'" + text.substring(spannable.getSpanStart(span), spannable.getSpanEnd(span)) + "': "
                    + (color == ColorUtil.TextColor.GREEN.color ? "green" : color == ColorUtil.TextColor.RED.color ? "red" : "black"));
        }
    }

    /** Robolectric's player plays no sound: it is given the length of the audio file (WAV, AIFF, AU). */
    static int lengthMs(File file) {
        try {
            // The javax.sound.sampled header reader gives the frame count and frame rate without
            // decoding the audio.
            javax.sound.sampled.AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            // Milliseconds are frames × 1000 / frame rate, computed in long to avoid int overflow;
            // for example, 48000 frames at 16000 frames per second give 3000 ms.
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            // Any failure, such as a format javax.sound cannot read, a missing file or a zero
            // frame rate, falls back to -Dms, which defaults to 3000.
            return Integer.parseInt(System.getProperty("ms", "3000"));
        }
    }

    /** MusicPlayer with -Dinput: play, pause and resume, seek to the middle, play to the end. */
    static void music() throws Exception {
        File file = new File(input());
        int length = lengthMs(file);
        // Every data source is reported with this length, so getDuration and completion follow the
        // measured file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));
        // Listens for MUSIC_ACTION broadcasts and prints only those whose "T" extra is "C", which
        // this run reports as completion.
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                if ("C".equals(intent.getStringExtra("T"))) {
                    System.out.println("broadcast: completed");
                }
            }
        }, new android.content.IntentFilter("MUSIC_ACTION"));
        MusicPlayer player = MusicPlayer.newInstance(RuntimeEnvironment.getApplication(), 1);
        System.out.println("play: " + player.play(file.getPath()) + ", duration " + player.getDuration() + " ms");
        // The first toggle pauses and the second resumes, and isPlaying is printed in between.
        player.togglePause();
        System.out.println("paused, playing: " + player.isPlaying(file.getPath()));
        player.togglePause();
        // Seeks to half the length, for example 1500 ms for a 3000 ms file.
        player.seekTo(length / 2);
        // A 10 ms idle lets the seek be handled before the position is read.
        idleFor(10);
        System.out.println("seek to " + player.getCurrentPosition() + " ms");
        // Idling a whole length from the middle goes past the end, so completion and its broadcast
        // happen before the path is printed.
        idleFor(length);
        // The path is quoted so an empty path shows as ''.
        System.out.println("current path after the end: '" + player.getCurrentPath() + "'");
        player.release();
        // After release, a path with ".missing" appended tries a file that is not there; the
        // return value and the latest toast show how play reports that.
        System.out.println("play of a missing file: " + player.play(file.getPath() + ".missing") + ", toast " + ShadowToast.getTextOfLatestToast());
    }

    /** MediaPlayerController with -Dinput, a file or a url: play, pause, resume, seek, to the end. */
    static void player() throws Exception {
        String source = input();
        // A source with "://" or an empty source counts as a url; a url has no file to measure, so
        // its length comes from -Dms, which defaults to 3000.
        boolean url = source.contains("://") || source.isEmpty();
        int length = url ? Integer.parseInt(System.getProperty("ms", "3000")) : lengthMs(new File(source));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(length, 0));
        // getInstance returns the controller shared by all callers, so this listener replaces any
        // listener set on it before.
        MediaPlayerController player = MediaPlayerController.getInstance();
        player.setListener(new PlayerController.PlaybackListener() {
            public void onStart() { System.out.println("onStart, state " + player.getState() + ", duration " + player.getDuration()); }

            public void onPause() { System.out.println("onPause at " + player.getPosition() + " ms"); }

            public void onStop() { System.out.println("onStop"); }

            public void onComplete() { System.out.println("onComplete"); }
        });
        if (url) {
            player.playUrl(source, () -> System.out.println("callback: complete"), 0);
        } else {
            player.playFile(source, () -> System.out.println("callback: complete"));
        }
        // The fixed order is start, pause, resume and seek to the middle; after the seek, idling a
        // full length makes sure the end is reached.
        idleFor(10);
        player.pause();
        player.resume();
        player.seekTo(length / 2);
        System.out.println("position after seek: " + player.getPosition() + " ms");
        idleFor(length);
        System.out.println("state: " + player.getState());
        player.release();
    }

    /** AudioRecorder with the 16 kHz mono WAV or PCM -Dinput as the microphone, for at most -Dmax ms. */
    static void recorder() throws Exception {
        // Run.pcm turns the input file into raw PCM bytes, which become the microphone's data.
        byte[] pcm = Run.pcm(new File(input()));
        // A one-element array lets the anonymous source move its read position.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Copies what is left of the file, capped at the request; for example, 100 bytes
                // left and a 640-byte read copy 100 bytes and zero the other 540, and after the
                // end every read is silence.
                int n = Math.max(0, Math.min(size, pcm.length - position[0]));
                System.arraycopy(pcm, position[0], data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                position[0] += n;
                try {
                    // Sleeps size/32 ms so reads keep real time: 16 kHz mono 16-bit audio is 32
                    // bytes per ms, so a 3200-byte read takes 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignored) {
                }
                // The full size is returned even past the end, so the source never reports an end
                // of stream.
                return size;
            }
        });
        // Whichever listener call comes first completes the future; CompletableFuture ignores
        // later completions.
        CompletableFuture<String> end = new CompletableFuture<>();
        AudioRecorder recorder = new AudioRecorder();
        recorder.setListener(new AudioRecorder.RecordListener() {
            public void onRecordFinished(long duration) { end.complete("finished after " + duration + " ms"); }

            public void onRecordError(int code) { end.complete("error " + code); }
        });
        // The recording goes to Run.OUT/recorder.pcm, with -Dmax, which defaults to 3000, as the
        // limit in milliseconds.
        recorder.startRecording(Run.OUT.getPath(), "recorder.pcm", Integer.parseInt(System.getProperty("max", "3000")));
        // Polls every 250 ms and prints the volume until a listener fires; if neither listener
        // fires, the loop does not end.
        while (!end.isDone()) {
            Thread.sleep(250);
            System.out.println("volume: " + (int) recorder.getVolumeLevel());
        }
        System.out.println(end.get() + " -> " + new File(Run.OUT, "recorder.pcm") + " (" + new File(Run.OUT, "recorder.pcm").length() + " bytes)");
    }

    /** SmsCodeObserver on an inbox of -Dinput's lines, newest first. */
    static void sms() throws Exception {
        // Registers the Inbox provider under the "sms" authority and fills it with one message per
        // line of the input file.
        Robolectric.setupContentProvider(SmsCodeObserverTest.Inbox.class, "sms");
        SmsCodeObserverTest.Inbox.messages.addAll(Files.readAllLines(new File(input()).toPath()));
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        EditText field = new EditText(activity);
        // onChange is called directly, as if the content observer had fired, so the field is
        // filled from the inbox straight away.
        new SmsCodeObserver(activity, new Handler(), field).onChange(false);
        System.out.println("code field: '" + field.getText() + "'");
    }

    /** MaterialDownloader for the material JSON -Dinput (else the server's sample material); copies to target/run/. */
    static void material() throws Exception {
        AppServer server = AppTests.startServer();
        // Without -Dinput, the first element of the server data's "materials" array is parsed as
        // the material.
        MaterialEntity material = Response.getGson().fromJson(input() == null ? server.data().getAsJsonArray("materials").get(0).toString()
                : new String(Files.readAllBytes(new File(input()).toPath()), "UTF-8"), MaterialEntity.class);
        // The three local paths the material's video, audio and subtitle are expected at; the
        // subtitle's file name comes from srt_url.
        File[] files = {new File(GiftImageHelper.getVideoPath(material.video_id)), new File(GiftImageHelper.getResourcePath(material.audio_id)),
                new File(GiftImageHelper.getDirectory(0) + zhl.common.utils.UrlUtils.toFileName(material.srt_url))};
        // The downloader is not kept: the code relies on its constructor to start the download.
        new MaterialDownloader(RuntimeEnvironment.getApplication(), material);
        // Waits up to 10 s for all three files; the result is ignored, because each file is
        // reported as present or missing below.
        AppTests.idleUntil(() -> files[0].exists() && files[1].exists() && files[2].exists(), 10000);
        for (File file : files) {
            // Copies are named with a "material-" prefix in Run.OUT; a missing file is not copied.
            File copy = new File(Run.OUT, "material-" + file.getName());
            if (file.exists()) {
                Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println(file + ": " + (file.exists() ? file.length() + " bytes, copied to " + copy : "missing"));
        }
        server.stop();
    }

    /** Offsets of -Dcount grid cells in -Dspan columns, a share result, and -Dvalue stored under -Dkey. */
    static void definitions() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // -Dcount defaults to 6 cells and -Dspan to 3 columns.
        int count = Integer.parseInt(System.getProperty("count", "6")), span = Integer.parseInt(System.getProperty("span", "3"));
        RecyclerView grid = AppTests.grid(context, span, count, 1000);
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(count, span);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Rect rect = new Rect();
            // Offsets are asked for each laid-out child in turn, with a new RecyclerView.State
            // each time.
            decoration.getItemOffsets(rect, grid.getChildAt(i), grid, new RecyclerView.State());
            System.out.println("cell " + i + ": left " + rect.left + ", right " + rect.right + ", bottom " + rect.bottom);
        }
        // The adapter's onResult is overridden and then called directly with -Dplatform, which
        // defaults to WEIXIN; a name that is not a SHARE_MEDIA constant makes valueOf throw.
        new ShareResultAdapter() {
            public void onResult(SHARE_MEDIA platform) {
                System.out.println("shared to " + platform);
            }
        }.onResult(SHARE_MEDIA.valueOf(System.getProperty("platform", "WEIXIN")));
        // -Dkey names a field of AppPreferences, not the stored key; reflection reads that static
        // field to get the preference name actually used.
        String key = System.getProperty("key", "SCORE_ADJUST_KEY");
        try {
            String name = (String) AppPreferences.class.getField(key).get(null);
            AppPreferences.putString(context, name, System.getProperty("value", "saved"));
            System.out.println(key + " is stored as " + name + ": " + AppPreferences.getString(context, name, null));
        } catch (ReflectiveOperationException e) {
            // Reached when AppPreferences has no accessible public field with that name.
            System.out.println("AppPreferences has no " + key);
        }
    }
}
