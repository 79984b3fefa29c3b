/*
 * Builds request type 24 for the /api/app/version path on the configured server, with no
 * parameters.
 */
package com.pelbelor.fep.aphone.api.request;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;

import zhl.common.request.Request;

/**
 * Request 24: the newest app version, an ApkVersionInfoEntity.
 */
public class ApkVersionRequest {
    public static final int TYPE = 24;

    public static Request create() {
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/app/version"), ApkVersionInfoEntity.class);
    }
}
