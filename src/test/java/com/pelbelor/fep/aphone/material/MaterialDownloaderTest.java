/*
 * Checks that constructing a MaterialDownloader for the first material in the stub server's data
 * fetches its video, audio and subtitle into the paths GiftImageHelper derives, and creates a
 * directory named by the material id. The test polls the file system through idleUntil for up to
 * five seconds, then compares the audio and subtitle bytes with the stub server's own files.
 */
package com.pelbelor.fep.aphone.material;

import com.pelbelor.fep.aphone.entity.course.MaterialEntity;
import com.pelbelor.fep.aphone.storage.GiftImageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import appserver.AppServer;
import zhl.common.request.Response;

import static com.pelbelor.fep.aphone.AppTests.idleUntil;
import static com.pelbelor.fep.aphone.AppTests.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialDownloaderTest {
    @Test
    public void downloadsTheMissingVideoAudioAndSubtitle() throws Exception {
        AppServer server = startServer();
        // The material is parsed with the same Gson setup the app's responses use, so its fields
        // match what the downloader would receive.
        MaterialEntity material = Response.getGson().fromJson(server.data().getAsJsonArray("materials").get(0), MaterialEntity.class);
        File video = new File(GiftImageHelper.getVideoPath(material.video_id));
        File audio = new File(GiftImageHelper.getResourcePath(material.audio_id));
        // The subtitle path is built from directory 0 and the fixed name 1.srt, the same name as
        // the stub file the last assertion compares with.
        File subtitle = new File(GiftImageHelper.getDirectory(0) + "1.srt");
        // Only the constructor is called, and the instance is not kept; the test then watches for
        // the files instead of waiting on a callback.
        new MaterialDownloader(RuntimeEnvironment.getApplication(), material);
        // All three files must exist within 5000 ms, otherwise idleUntil returns false and the
        // assertion fails.
        assertTrue(idleUntil(() -> video.exists() && audio.exists() && subtitle.exists(), 5000));
        assertTrue(new File(GiftImageHelper.getResourcePath(material.material_id)).isDirectory());
        assertArrayEquals(Files.readAllBytes(new File("stubs/appserver/files/material/1.wav").toPath()), Files.readAllBytes(audio.toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/appserver/files/material/1.srt").toPath()), Files.readAllBytes(subtitle.toPath()));
        server.stop();
    }
}
