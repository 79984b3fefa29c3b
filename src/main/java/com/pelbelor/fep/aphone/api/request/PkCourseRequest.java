package com.pelbelor.fep.aphone.api.request;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;

import zhl.common.request.Request;

/**
 * The lesson to PK a student on (uid): a PkCourseIdEntity.
 */
public class PkCourseRequest {
    public static final int TYPE = 159;

    public static Request create(Object... params) {
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/student/pk_course"), PkCourseIdEntity.class)
                .param("uid", params[0]);
    }
}
