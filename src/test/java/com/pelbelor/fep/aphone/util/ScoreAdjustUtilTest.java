/*
 * Fetches score-adjustment settings from the stub server through ScoreAdjustUtil, waits until they
 * are saved in AppPreferences, and checks the level thresholds rebuilt from them. levelOf grades
 * on a 100-point scale into levels 0 to 3, and basicLevelOf on a basic scale; the test checks the
 * boundaries each module takes from the data, the defaults, and the oral test ratio.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplication;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil.ScoreModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import appserver.AppServer;

import static com.pelbelor.fep.aphone.AppTests.idleUntil;
import static com.pelbelor.fep.aphone.AppTests.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScoreAdjustUtilTest {
    private AppServer server;

    @After
    public void stop() {
        server.stop();
    }

    private List<?> fetch() throws Exception {
        ScoreAdjustUtil.fetchScoreAdjust();
        // The fetch completes asynchronously, so this idles up to five seconds until the key holds
        // a value and then reads back the saved list.
        assertTrue(idleUntil(() -> AppPreferences.getString(OwnApplicationLike.getAppContext(), AppPreferences.SCORE_ADJUST_KEY, null) != null, 5000));
        return (List<?>) AppPreferences.readObject(OwnApplicationLike.getAppContext(), AppPreferences.SCORE_ADJUST_KEY);
    }

    @Test
    public void fetchesSavesAndRebuildsTheThresholds() throws Exception {
        // fetch() reads preferences through OwnApplicationLike's context, so the test first
        // confirms the runner built OwnApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof OwnApplication);
        server = startServer();
        // The stub data holds ten entries.
        assertEquals(10, fetch().size());
        // module 1: pass 50, good 70, great from max_value 90
        assertEquals(0, ScoreAdjustUtil.levelOf(49.9f, ScoreModule.Emigrated));
        // Thresholds are inclusive: 49.9 is level 0 while exactly 50 is level 1, and 90 reaches
        // level 3.
        assertEquals(1, ScoreAdjustUtil.levelOf(50f, ScoreModule.Emigrated));
        assertEquals(2, ScoreAdjustUtil.levelOf(85f, ScoreModule.Emigrated));
        assertEquals(3, ScoreAdjustUtil.levelOf(90f, ScoreModule.Emigrated));
        // module 2: pass 65, the rest default; module 4 is skipped; Recite keeps the defaults
        assertEquals(1, ScoreAdjustUtil.levelOf(70f, ScoreModule.PracticeSentence));
        // With the defaults, 59 falls below pass and 85 already reaches level 3.
        assertEquals(0, ScoreAdjustUtil.levelOf(59f, ScoreModule.Recite));
        assertEquals(3, ScoreAdjustUtil.levelOf(85f, ScoreModule.Recite));
        // the first non-zero oral_test_ratio wins
        assertEquals(0.8f, ScoreAdjustUtil.getOralTestRatio(), 1e-6);
        // module 5: pass 7, good 9 are on the basic scale and stay
        assertEquals(1, ScoreAdjustUtil.basicLevelOf(8.9f, ScoreModule.PracticeWord));
        assertEquals(2, ScoreAdjustUtil.basicLevelOf(9f, ScoreModule.PracticeWord));
        // thresholds on the 100 scale fall back to 8 and 6 there alone; levelOf keeps its own
        assertEquals(1, ScoreAdjustUtil.basicLevelOf(7.5f, ScoreModule.Emigrated));
        // 8 is still below Emigrated's own pass mark of 50 on the 100 scale.
        assertEquals(0, ScoreAdjustUtil.levelOf(8f, ScoreModule.Emigrated));
    }
}
