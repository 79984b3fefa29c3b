/*
 * Pins down three small helpers: the offsets GridSpacingItemDecoration gives the items of a
 * three-column grid, that ShareResultAdapter's error and cancel calls never reach a subclass's
 * onResult, and that AppPreferences constants equal the literal key names used to read them.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

import com.pelbelor.fep.aphone.AppTests;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** GridSpacingItemDecoration, ShareResultAdapter and AppPreferences as the code defines them. */
@RunWith(RobolectricTestRunner.class)
public class AppDefinitionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gridSpacingInsetsTheEdgeColumnsInward() {
        RecyclerView grid = AppTests.grid(context, 3, 3, 300);
        // The expected string lists each Rect as [left,top][right,bottom], one after another for
        // the first three children.
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(10, 3);
        StringBuilder offsets = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            Rect rect = new Rect();
            decoration.getItemOffsets(rect, grid.getChildAt(i), grid, new RecyclerView.State());
            offsets.append(rect.toShortString());
        }
        // Column 0 gets left 0 and right 8, column 1 gets 4 and 4, and column 2 gets 8 and 0, so
        // the outer edges stay flush; every item gets a bottom inset of 12.
        assertEquals("[0,0][8,12][4,0][4,12][8,0][0,12]", offsets.toString());
        // with the spacing alone, one column: the bottom inset only
        Rect rect = new Rect();
        new GridSpacingItemDecoration(12).getItemOffsets(rect, grid.getChildAt(1), grid, new RecyclerView.State());
        assertEquals("[0,0][0,12]", rect.toShortString());
    }

    @Test
    public void shareResultAdapterOnlyPassesOnTheResult() {
        List<SHARE_MEDIA> results = new ArrayList<>();
        ShareResultAdapter adapter = new ShareResultAdapter() {
            public void onResult(SHARE_MEDIA platform) {
                results.add(platform);
            }
        };
        // Neither call adds to the list, so the only recorded platform is the WEIXIN passed
        // straight to onResult.
        adapter.onError(SHARE_MEDIA.QQ, new RuntimeException());
        adapter.onCancel(SHARE_MEDIA.QQ);
        adapter.onResult(SHARE_MEDIA.WEIXIN);
        assertEquals("[WEIXIN]", results.toString());
    }

    @Test
    public void appPreferencesStoreUnderTheNamesTheirReadersUse() {
        AppPreferences.putInt(context, AppPreferences.LAST_APK_UPDATE_REQUEST_KEY, 42);
        // Each pair writes through the constant and reads through the literal name, so the test
        // fails if a constant's value changes.
        assertEquals(42, AppPreferences.getInt(context, "KEY_LAST_REQUEST_APK_UPDATE", 0));
        AppPreferences.putString(context, AppPreferences.TINKER_PACKAGE_VERSION_KEY, "1.0.1");
        assertEquals("1.0.1", AppPreferences.getString(context, "KEY_TINKER_PACKAGE_VERSION", null));
        // saveObject and readObject round-trip a list under the same key, compared by its
        // toString.
        AppPreferences.saveObject(context, AppPreferences.SCORE_ADJUST_KEY, new ArrayList<>(java.util.Arrays.asList("a", "b")));
        assertEquals("[a, b]", AppPreferences.readObject(context, "KEY_SCORE_ADJUST").toString());
    }
}
