package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/** A lesson recording: its segment urls and their durations in ms (parallel lists). */
public class StudentRecordEntity implements Serializable {
    public String name;
    public String grade_name;
    public String volumn;
    public String unit_name;
    public int total_score;
    public String add_time_str;
    public List<String> audio_url;
    public List<Integer> audio_span_times;
}
