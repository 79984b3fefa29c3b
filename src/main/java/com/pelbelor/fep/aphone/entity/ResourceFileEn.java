package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** A file to download: its id, url, size and type (1 image, 2 audio, 3 video, 4 subtitle). */
public class ResourceFileEn implements Serializable {
    public long id;
    public String url;
    public long size;
    public int type;
}
