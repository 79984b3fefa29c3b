package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/** The stars a student's teachers gave this term. */
public class StudentStarCountEntity implements Serializable {
    public int term_star_count;
}
