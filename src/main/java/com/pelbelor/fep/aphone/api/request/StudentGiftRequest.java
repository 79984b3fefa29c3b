/*
 * Builds request type 166 for /api/student/gifts, with the student's uid as its only parameter.
 */
package com.pelbelor.fep.aphone.api.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;

import java.util.ArrayList;

import zhl.common.request.Request;

/**
 * The gifts a student received (uid): a list of MyGiftEntity.
 */
public class StudentGiftRequest {
    public static final int TYPE = 166;

    public static Request create(Object... params) {
        // Only params[0] is read, and a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/student/gifts"), new TypeToken<ArrayList<MyGiftEntity>>() {
        }.getType())
                .param("uid", params[0]);
    }
}
