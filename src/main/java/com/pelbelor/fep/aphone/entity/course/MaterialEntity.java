package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/** A material: its video, audio and subtitle. */
public class MaterialEntity implements Serializable {
    public int material_id;
    public int video_id;
    public int audio_id;
    public String video_url;
    public String audio_url;
    public String srt_url;
}
