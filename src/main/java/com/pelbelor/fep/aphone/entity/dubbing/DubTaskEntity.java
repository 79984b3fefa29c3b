package com.pelbelor.fep.aphone.entity.dubbing;

import com.pelbelor.fep.aphone.storage.GiftImageHelper;

import java.io.Serializable;

/**
 * One dubbed line of a material: the user's recording of it and where it goes in the background.
 */
public class DubTaskEntity implements Serializable {
    public int material_id;
    /**
     * 句子id
     */
    public int id;
    /**
     * 录音地址
     */
    public String last_audio_url;
    /**
     * Start of the line, as the subtitle writes it ("00:00:01,500").
     */
    public String time;
    /**
     * Length of the line, in the same form.
     */
    public String total_time;

    public String getTime() {
        return time;
    }

    public String getTotalTime() {
        return total_time;
    }

    /**
     * The downloaded recording, in the material's resource folder.
     */
    public String getResourceFileName() {
        return GiftImageHelper.getResourcePath(material_id) + "dubbing_" + id + ".mp3";
    }

    /**
     * The recording decoded to PCM.
     */
    public String getResultDecodeFileName() {
        return getResourceFileName() + ".pcm";
    }
}
