package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/** A gift a student received: how many, its image and its animated image. */
public class MyGiftEntity implements Serializable {
    public int id;
    public int number;
    public String image_url;
    public long dynamic_image_id;
    public String dynamic_image_url;
}
