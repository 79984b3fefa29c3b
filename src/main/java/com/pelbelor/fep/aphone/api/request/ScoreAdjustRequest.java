/*
 * Builds request type 1 for /api/score/ratios on the configured server, with no parameters.
 */
package com.pelbelor.fep.aphone.api.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;

import java.util.ArrayList;

import zhl.common.request.Request;

/**
 * The score ratio list: a list of ScoreRatioEntity.
 */
public class ScoreAdjustRequest {
    public static final int TYPE = 1;

    public static Request create() {
        // The anonymous TypeToken subclass keeps the generic type, so the body can be parsed as a
        // list of ScoreRatioEntity.
        return new Request(TYPE, OwnApplicationLike.apiUrl("/api/score/ratios"), new TypeToken<ArrayList<ScoreRatioEntity>>() {
        }.getType());
    }
}
