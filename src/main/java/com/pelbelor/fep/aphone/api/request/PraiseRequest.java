package com.pelbelor.fep.aphone.api.request;

import com.pelbelor.fep.aphone.OwnApplicationLike;

import zhl.common.request.Request;

/**
 * Praises (type 1) or un-praises (type 2) a student (uid, type, object type, object id): no data.
 */
public class PraiseRequest {
    public static final int TYPE = 156;

    public static Request create(Object... params) {
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/student/praise"), null)
                .param("uid", params[0])
                .param("type", params[1])
                .param("object_type", params[2])
                .param("object_id", params[3]);
    }
}
