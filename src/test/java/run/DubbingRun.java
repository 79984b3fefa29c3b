package run;

import android.content.Intent;
import android.media.MediaFormat;

import com.pelbelor.fep.aphone.AppTests;
import com.pelbelor.fep.aphone.entity.dubbing.DubTaskEntity;
import com.pelbelor.fep.aphone.service.DubbingService;
import com.pelbelor.fep.aphone.service.DubbingTaskBinder;
import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.util.audio.AudioDecoder;
import com.pelbelor.fep.aphone.util.audio.TimeConverter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import appserver.AppServer;

/**
 * The dubbing pipeline on the user's files, through the app's dubbing service:
 * <pre>mvn -q test -Dtest=Run -Drun=dubbing -Dbackground=music.wav -Drecordings=a.mp3@1.5+2,b.mp3@00:00:04.000+2.5</pre>
 * The background is put where the material's download puts it; each recording is served by the
 * app server stand-in and dubbed at its line's start for the line's length (subtitle time or
 * seconds). Writes target/run/dubbing.mp3.
 */
public class DubbingRun {
    private static final int MATERIAL_ID = 1;

    static void run() throws Exception {
        File out = new File(Run.OUT, "dubbing.mp3");
        String[] lines = System.getProperty("recordings").split(",");
        boolean done = dub(new File(System.getProperty("background")), lines,
                System.getProperty("title", "dubbing"), System.getProperty("artist", "me"), out);
        System.out.println(done ? "done: " + out + ", " + out.length() + " bytes" : "failed");
    }

    /**
     * The device's AAC codec. Robolectric has none, so this one carries each buffer of PCM as it
     * is: the app's MediaCodec calls and its ADTS framing around them stay real.
     */
    public static void aacCodecs() {
        ShadowMediaCodec.CodecConfig aac = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, aac);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, aac);
    }

    /**
     * Dubs each line ("recording@start+length") into the background and writes the tagged result
     * to out; true on the pipeline's onSuccess.
     */
    public static boolean dub(File background, String[] lines, String title, String artist, File out) throws Exception {
        aacCodecs();
        File files = Files.createTempDirectory("dubbing").toFile();
        new File(files, "dubbing").mkdirs();
        AppServer server = new AppServer(new File("stubs/appserver/data.json"), files);
        File music = new File(GiftImageHelper.getResourcePath(MATERIAL_ID), background.getName());
        music.getParentFile().mkdirs();
        Files.copy(background.toPath(), music.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DubbingTaskBinder binder = (DubbingTaskBinder) Robolectric.buildService(DubbingService.class).create().get()
                .onBind(new Intent());
        try {
            binder.startPipeline(music.getPath(), MATERIAL_ID);
            DubTaskEntity[] tasks = new DubTaskEntity[lines.length];
            for (int i = 0; i < lines.length; i++) {
                String[] line = lines[i].split("[@+]");
                Files.copy(new File(line[0]).toPath(), new File(files, "dubbing/" + i + ".mp3").toPath());
                tasks[i] = new DubTaskEntity();
                tasks[i].material_id = MATERIAL_ID;
                tasks[i].id = i;
                tasks[i].last_audio_url = server.url() + "/files/dubbing/" + i + ".mp3";
                tasks[i].time = line[1];
                tasks[i].total_time = line[2];
                binder.addTask(tasks[i]);
            }
            AppTests.idleUntil(() -> mixed(music.getPath(), tasks), 60000);
            final Boolean[] result = new Boolean[1];
            binder.encodeAndFinish(title, artist, out.getPath(), new DubbingTaskBinder.DubbingCallback() {
                public void onSuccess() {
                    result[0] = true;
                }

                public void onFailure() {
                    result[0] = false;
                }
            });
            AppTests.idleUntil(() -> result[0] != null, 60000);
            return Boolean.TRUE.equals(result[0]);
        } finally {
            binder.stop();
            server.stop();
        }
    }

    /**
     * The pipeline encodes what is mixed once its list is empty, and a line joins the list only
     * when its recording is downloaded: like a screen whose finish button waits for the lines,
     * the run waits until each line's span of the mix differs from the background.
     */
    private static boolean mixed(String music, DubTaskEntity[] tasks) {
        File background = new File(music + "ing.pcm"), target = new File(music + ".pcm");
        if (!target.exists() || target.length() != background.length()) {
            return false; // the background is still being decoded or copied
        }
        try {
            for (DubTaskEntity task : tasks) {
                if (Arrays.equals(span(background, task), span(target, task))) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] span(File pcm, DubTaskEntity task) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(pcm, "r")) {
            long from = TimeConverter.convert(task.getTime()) * AudioDecoder.SAMPLE_RATE / 1000 * 2;
            byte[] span = new byte[(int) Math.max(0, Math.min(file.length() - from,
                    TimeConverter.convert(task.getTotalTime()) * AudioDecoder.SAMPLE_RATE / 1000 * 2))];
            file.seek(from);
            file.readFully(span);
            return span;
        }
    }
}
