package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/** The lesson to PK on; 0: none. */
public class PkCourseIdEntity implements Serializable {
    public long course_id;
}
