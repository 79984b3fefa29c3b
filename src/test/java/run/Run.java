/*
 * A JUnit test under Robolectric, with native graphics so views draw real pixels, picks one runner
 * by the "run" system property and calls it. Outputs go to one shared directory. Its own "record"
 * mode turns a WAV or raw PCM file into microphone input for the recording SDK, waits for the
 * recording to end, writes the encoded audio and prints frame, byte, volume and stop details.
 */
package run;

import com.altemex.edu.record.RecordSdk;
import com.altemex.edu.record.RecordTry;
import com.altemex.edu.record.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start: runs what -Drun names under Robolectric, with its input, and prints what it gave.
 * <pre>mvn -q test -Dtest=Run -Drun=record -Dinput=speech.wav</pre>
 * Output files go to target/run/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
    /**
     * Relative, so it resolves against the working directory Maven runs in; the other runners
     * write their files here too.
     */
    static final File OUT = new File("target/run");

    @Test
    public void run() throws Exception {
        // Created before any runner writes; an existing directory is left as it is.
        OUT.mkdirs();
        // The empty default matches no case, so a run without the property ends in the default
        // branch's message listing every name.
        String what = System.getProperty("run", "");
        switch (what) {
            case "record":
                record(new File(System.getProperty("input")));
                break;
            case "app-intro":
                AppRun.intro();
                break;
            case "app-scores":
                AppRun.scores();
                break;
            case "app-highlight":
                AppRun.highlight();
                break;
            case "app-music":
                AppRun.music();
                break;
            case "app-player":
                AppRun.player();
                break;
            case "app-recorder":
                AppRun.recorder();
                break;
            case "app-sms":
                AppRun.sms();
                break;
            case "app-material":
                AppRun.material();
                break;
            case "app-definitions":
                AppRun.definitions();
                break;
            case "dubbing":
                DubbingRun.run();
                break;
            case "app-update":
                UpdateRun.update();
                break;
            case "app-patch-result":
                UpdateRun.patchResult();
                break;
            case "student":
                StudentRun.run();
                break;
            case "book-sdk":
                BookRun.run();
                break;
            case "clickread":
            case "book":
            case "audioplayer":
                // The three labels share one branch; the chosen name itself tells BookScreens
                // which screen to open.
                BookScreens.open(what);
                break;
            default:
                throw new IllegalArgumentException("-Drun=" + what + ": one of record, app-intro, app-scores, app-highlight,"
                        + " app-music, app-player, app-recorder, app-sms, app-material, app-definitions, dubbing,"
                        + " app-update, app-patch-result, student, book-sdk, clickread, book, audioplayer");
        }
    }

    /** 16 kHz mono 16-bit PCM from a WAV file's data chunk, or a raw PCM file as it is. */
    static byte[] pcm(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Anything shorter than 12 bytes, or not starting with "RIFF", is taken as raw PCM and
        // returned unchecked.
        if (bytes.length < 12 || !new String(bytes, 0, 4, "US-ASCII").equals("RIFF")) {
            return bytes;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the 12-byte RIFF header; each has a 4-byte id and a 4-byte
        // little-endian size, so the next one begins 8 + size bytes later, e.g. a 16-byte "fmt "
        // chunk at 12 puts the next chunk at 36.
        for (int pos = 12; pos + 8 <= bytes.length; pos += 8 + wav.getInt(pos + 4)) {
            String chunk = new String(bytes, pos, 4, "US-ASCII");
            // Inside the fmt body (pos + 8) the channel count sits at offset 2 and the sample rate
            // at offset 4, so pos + 10 and pos + 12; anything but one channel at 16000 Hz is
            // rejected.
            if (chunk.equals("fmt ") && (wav.getShort(pos + 10) != 1 || wav.getInt(pos + 12) != 16000)) {
                throw new IllegalArgumentException(file + " is not 16 kHz mono");
            }
            if (chunk.equals("data")) {
                // The end is clamped to the file length, so a truncated file or an oversized size
                // field yields only the bytes present.
                return Arrays.copyOfRange(bytes, pos + 8, Math.min(bytes.length, pos + 8 + wav.getInt(pos + 4)));
            }
        }
        // Reached when the chunks run out before a "data" chunk.
        throw new IllegalArgumentException(file + " has no data chunk");
    }

    /** The recording SDK with the file as the microphone, begun behind its app key check. */
    static void record(File input) throws Exception {
        RecordTry recording = new RecordTry();
        // The decoded PCM is handed over before openBehindKeyCheck starts recording, so it is
        // there from the first read.
        RecordTry.microphone(pcm(input));
        RecordSdk.RecordConfig config = new RecordSdk.RecordConfig();
        // MP3 stays on unless the property is exactly "false".
        config.setMp3Enabled(!"false".equals(System.getProperty("mp3")));
        recording.openBehindKeyCheck(config);
        // Waits at most 10 * 60 * 1000 = 600000 ms; false means the recording had not ended by
        // then.
        boolean ended = recording.awaitEnd(10 * 60 * 1000);
        int opusBytes = 0;
        // The byte total includes every frame, while the frame count printed below counts only
        // non-empty ones.
        for (byte[] frame : recording.opusFrames) {
            opusBytes += frame.length;
        }
        // The file name follows the MP3 setting, but the same mp3 buffer is written either way.
        File mp3 = new File(OUT, config.isMp3Enabled() ? "record.mp3" : "record.pcm");
        Files.write(mp3.toPath(), recording.mp3.toByteArray());
        System.out.println("frames: " + recording.opusFrames.stream().filter(block -> block.length > 0).count());
        System.out.println("opus bytes: " + opusBytes);
        System.out.println((config.isMp3Enabled() ? "mp3" : "pcm") + " bytes: " + recording.mp3.size() + " -> " + mp3);
        System.out.println("volumes: " + recording.volumes);
        // A timeout is reported first, then an error; otherwise stopReason is used as an ordinal
        // into StopReason's values.
        System.out.println(!ended ? "not ended" : recording.error != null ? "error: " + recording.error
                : "stop reason: " + Recorder.StopReason.values()[recording.stopReason]);
    }
}
