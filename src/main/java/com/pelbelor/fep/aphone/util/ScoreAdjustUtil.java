/*
 * Converts scores into grades per module, using thresholds downloaded from the server.
 * fetchScoreAdjust saves a non-empty ratio list to preferences under SCORE_ADJUST_KEY and clears
 * moduleScorers. The next call to levelOf, basicLevelOf or getOralTestRatio then rebuilds one
 * scorer per ScoreModule from the saved list through loadScoreRatios. The shared static state is
 * moduleScorers and oralTestRatio; oralTestRatio is not reset on a rebuild, so it keeps its last
 * value when a new list has no usable entry.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.request.ScoreAdjustRequest;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;
import zhl.common.utils.LogUtil;

public class ScoreAdjustUtil {
    public enum ScoreModule {Emigrated, PracticeSentence, PracticeWord, Recite}
    private static final String ORAL_RATIO_KEY = "oral_test_ratio", BAD_KEY = "bad", PASS_KEY = "pass",
            GOOD_KEY = "good", GREAT_KEY = "great";
    private static float oralTestRatio = 1.0f;
    /**
     * Null means not built yet; once built, it holds an instance for all four modules.
     */
    private static Map<ScoreModule, ScoreAdjustUtil> moduleScorers = null;
    /**
     * These defaults stay in force for any module or level that the saved list does not set.
     */
    private float passThreshold = 60f, goodThreshold = 75f, greatThreshold = 85f;

    private ScoreAdjustUtil() {
    }

    @SuppressWarnings("unchecked")
    private static void loadScoreRatios() {
        if (moduleScorers == null) {
            moduleScorers = new HashMap<>();
            long start = System.currentTimeMillis();
            // Null when nothing has been saved yet, in which case all four scorers keep their
            // defaults and oralTestRatio keeps its current value.
            List<ScoreRatioEntity> ratios = (List<ScoreRatioEntity>) AppPreferences.readObject(OwnApplicationLike.getAppContext(), AppPreferences.SCORE_ADJUST_KEY);

            moduleScorers.put(ScoreModule.Emigrated, new ScoreAdjustUtil());
            moduleScorers.put(ScoreModule.PracticeSentence, new ScoreAdjustUtil());
            moduleScorers.put(ScoreModule.Recite, new ScoreAdjustUtil());
            moduleScorers.put(ScoreModule.PracticeWord, new ScoreAdjustUtil());

            ScoreAdjustUtil scorer;
            if (ratios != null) {
                for (ScoreRatioEntity ratio : ratios) {
                    // The first oral_test_ratio entry with a nonzero min_value wins, whatever its
                    // module; a min_value of 80 gives 0.8.
                    if (ORAL_RATIO_KEY.equals(ratio.key_name) && ratio.min_value != 0) {
                        oralTestRatio = ratio.min_value / 100.0f;
                        break;
                    }
                }
                for (ScoreRatioEntity ratio : ratios) {
                    // Only module ids 1, 2, 3 and 5 map to a scorer; entries with any other id are
                    // ignored.
                    scorer = moduleScorerOf(ratio.module_id);
                    if (scorer == null) continue;

                    if (BAD_KEY.equals(ratio.key_name)) {
                        // the bad level has no threshold of its own
                    } else if (PASS_KEY.equals(ratio.key_name)) {
                        scorer.passThreshold = ratio.min_value / 100.0f;
                    } else if (GOOD_KEY.equals(ratio.key_name)) {
                        scorer.goodThreshold = ratio.min_value / 100.0f;
                    } else if (GREAT_KEY.equals(ratio.key_name)) {
                        // Unlike pass and good, the great threshold is taken from max_value; a
                        // value of 8500 gives 85.0.
                        scorer.greatThreshold = ratio.max_value / 100.0f;
                    }
                }
            }
            LogUtil.e("k_u", "ScoreAdjustUtil init time = " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Must only be called after moduleScorers has been filled, because it reads the map directly.
     */
    private static ScoreAdjustUtil moduleScorerOf(int moduleId) {
        ScoreAdjustUtil scorer = null;
        switch (moduleId) {
            case 1: scorer = moduleScorers.get(ScoreModule.Emigrated); break;
            case 2: scorer = moduleScorers.get(ScoreModule.PracticeSentence); break;
            case 3: scorer = moduleScorers.get(ScoreModule.Recite); break;
            case 5: scorer = moduleScorers.get(ScoreModule.PracticeWord); break;
        }
        return scorer;
    }

    public static void fetchScoreAdjust() {
        RequestExecutor.execute(ScoreAdjustRequest.create(), new RequestListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinish(Request r, Response result) {
                if (result.isSuccess()) {
                    List<ScoreRatioEntity> ratios = (List<ScoreRatioEntity>) result.getData();
                    if (ratios != null && ratios.size() > 0) {
                        long start = System.currentTimeMillis();
                        AppPreferences.saveObject(OwnApplicationLike.getAppContext(), AppPreferences.SCORE_ADJUST_KEY, ratios);
                        LogUtil.e("k_u", "saveObje " + AppPreferences.SCORE_ADJUST_KEY + " time = " + (System.currentTimeMillis() - start));
                        // Thresholds stay unchanged until the next public call rebuilds them from
                        // the newly saved list; a failed or empty response keeps everything as it
                        // is.
                        moduleScorers = null;
                    }
                }
            }

            @Override
            public void onFailure(Request r, String errorMsg) {
            }
        });
    }

    /**
     * 根据一个分数来设置对应的等次
     *
     * @param score 分数
     * @param module 所属模块
     * @return 等次，0到3，数值越大等次越高
     */
    public static int levelOf(float score, ScoreModule module) {
        loadScoreRatios();
        // Every enum value has a scorer after loadScoreRatios, so the lookup cannot miss for a
        // non-null module.
        return moduleScorers.get(module).resolveLevel(score);
    }
    public static int basicLevelOf(float score, ScoreModule module){
        loadScoreRatios();
        return moduleScorers.get(module).resolveBasicLevel(score);
    }

    public static float getOralTestRatio() {
        loadScoreRatios();
        return oralTestRatio;
    }

    private int resolveLevel(float score) {
        // With the defaults, 90 gives 3, 80 gives 2, 65 gives 1 and 59 gives 0.
        return score >= greatThreshold ? 3 : score >= goodThreshold ? 2 : score >= passThreshold ? 1 : 0;
    }
    private int resolveBasicLevel(float score){
        // The basic scale needs both thresholds above 0 and below 10, otherwise it uses 8 and 6.
        // The shared scorer keeps its own thresholds for levelOf.
        float goodThreshold = this.goodThreshold, passThreshold = this.passThreshold;
        if (goodThreshold >= 10||goodThreshold==0||passThreshold >= 10||passThreshold==0){
            goodThreshold=8;
            passThreshold=6;
        }
        // With the default thresholds of 75 and 60, the fallback applies, so 8.5 gives 2, 7 gives
        // 1 and 5.9 gives 0.
        return score >= goodThreshold ? 2 : score >= passThreshold ? 1 : 0;
    }
}
