/*
 * Builds request type 174 for /api/student/stars on the url from OwnApplicationLike.apiUrl,
 * sending the first argument as uid.
 */
package com.pelbelor.fep.aphone.api.request;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;

import zhl.common.request.Request;

/**
 * A student's star count this term (uid): a StudentStarCountEntity.
 */
public class StudentStarCountRequest {
    public static final int TYPE = 174;

    public static Request create(Object... params) {
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/student/stars"), StudentStarCountEntity.class)
                .param("uid", params[0]);
    }
}
