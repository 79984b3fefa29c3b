package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** One score ratio: a module's level key and its values, in hundredths. */
public class ScoreRatioEntity implements Serializable {
    public int module_id;
    public String key_name;
    public int min_value;
    public int max_value;
}
