/*
 * Builds request type 149 for /api/student/info on the configured server.
 */
package com.pelbelor.fep.aphone.api.request;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;

import zhl.common.request.Request;

/**
 * A student's profile (uid): a StudentInfoEntity.
 */
public class StudentInfoRequest {
    public static final int TYPE = 149;

    public static Request create(Object... params) {
        // The first argument is sent as uid and any others are ignored; a long uid is boxed into
        // the array.
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/student/info"), StudentInfoEntity.class)
                .param("uid", params[0]);
    }
}
