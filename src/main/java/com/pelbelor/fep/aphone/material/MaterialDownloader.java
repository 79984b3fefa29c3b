/*
 * Builds download entries for a course material's video, audio and subtitle files that are not yet
 * on disk, and hands a non-empty list to a ResourceDownloader as soon as the object is
 * constructed. Local paths come from GiftImageHelper, keyed by the material's ids. The subtitle
 * path is a storage directory plus a file name derived from the subtitle URL. The download
 * listener ignores every callback, so the caller learns nothing about progress or outcome.
 */
package com.pelbelor.fep.aphone.material;

import android.content.Context;

import com.pelbelor.fep.aphone.storage.GiftImageHelper;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.MaterialEntity;
import com.pelbelor.fep.aphone.util.ResourceDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zhl.common.utils.UrlUtils;

public class MaterialDownloader {

    private MaterialEntity material;
    private Context context;

    public MaterialDownloader(Context context, MaterialEntity material) {
        this.material = material;
        this.context = context;
        // The whole check and the download start run inside the constructor, so creating an
        // instance is all a caller does; no method is left to call afterwards.
        fetchMissingResources();
    }

    /**
     * 拉取教材内缺失的资源文件
     */
    private void fetchMissingResources() {
        List<ResourceFileEn> resources = new ArrayList<ResourceFileEn>();
        // The material directory is created up front if it is absent. The audio file is resolved
        // with the same resource-path helper keyed by audio_id, while the video uses a separate
        // video path.
        File materialDir = new File(GiftImageHelper.getResourcePath(material.material_id));
        File videoFile = new File(GiftImageHelper.getVideoPath(material.video_id));
        File audioFile = new File(GiftImageHelper.getResourcePath(material.audio_id));

        if (!materialDir.exists()) {
            materialDir.mkdirs();
        }
        File lyricFile = null;
        // If building the subtitle path throws, lyricFile stays null and no subtitle entry is
        // queued; video and audio are still checked.
        try {
            lyricFile = new File(GiftImageHelper.getDirectory(0) + UrlUtils.toFileName(material.srt_url));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (!videoFile.exists()) {
            ResourceFileEn resourceFile = new ResourceFileEn();
            resourceFile.id = material.video_id;
            resourceFile.url = material.video_url;
            // Size is left at 0 and the type code tells the entries apart. Each missing file adds
            // one entry, so the list holds zero to three items.
            resourceFile.size = 0L;
            resourceFile.type = 3;
            resources.add(resourceFile);
        }
        if (!audioFile.exists()) {
            ResourceFileEn resourceFile = new ResourceFileEn();
            resourceFile.id = material.audio_id;
            resourceFile.url = material.audio_url;
            resourceFile.size = 0L;
            resourceFile.type = 2;
            resources.add(resourceFile);

        }
        if (lyricFile != null && !lyricFile.exists()) {
            ResourceFileEn resourceFile = new ResourceFileEn();
            // The subtitle entry has no id of its own on the material, so 0 is used.
            resourceFile.id = 0;
            resourceFile.url = material.srt_url;
            resourceFile.size = 0L;
            resourceFile.type = 4;
            resources.add(resourceFile);
        }

        // 开始拉取
        if (resources.size() != 0) {
            // audio_id is passed as the downloader's first argument for the whole batch, even when
            // only video or subtitle entries are queued.
            new ResourceDownloader(material.audio_id, context, resources, new ResourceDownloader.DownloadListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }
            }).start();
        }
    }
}
