package com.pelbelor.fep.aphone.api.request;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.PatchInfoEntity;

import zhl.common.request.Request;

/**
 * The patch for an app version: a PatchInfoEntity, or no data when there is none.
 */
public class PatchRequest {
    public static final int TYPE = 2;

    public static Request create(int versionCode) {
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/app/patch"), PatchInfoEntity.class).param("version_code", versionCode);
    }
}
