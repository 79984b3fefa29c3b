/*
 * Holds a spoken-English lesson's id and its star count.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;

/** A spoken-English lesson. */
public class LessonEntity implements Serializable {
    public long lesson_id;
    public int star;
}
