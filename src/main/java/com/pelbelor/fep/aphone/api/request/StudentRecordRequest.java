/*
 * Builds request type 150 for /api/student/records, sending the first two arguments as uid and
 * page.
 */
package com.pelbelor.fep.aphone.api.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;

import java.util.ArrayList;

import zhl.common.request.Request;

/**
 * A page of a student's recordings (uid, page from 0): a list of StudentRecordEntity.
 */
public class StudentRecordRequest {
    public static final int TYPE = 150;

    public static Request create(Object... params) {
        // The TypeToken keeps the list's element type for parsing. A call with fewer than two
        // arguments throws ArrayIndexOutOfBoundsException.
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/student/records"), new TypeToken<ArrayList<StudentRecordEntity>>() {
        }.getType())
                .param("uid", params[0])
                .param("page", params[1]);
    }
}
