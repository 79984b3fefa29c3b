/*
 * Opens the VIP introduction screen and checks its title against the string resource. Clicking the
 * open-VIP button must start CommonWebViewActivity with the pay-center address in EXTRA_URL, and
 * back must finish the activity.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Intent;
import android.widget.TextView;

import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScoreIntroductionActivityTest {
    @Test
    public void opensWithItsTitleOpensThePayPageAndGoesBack() {
        // setup() runs create, start and resume, so the views exist before they are clicked.
        AudioScoreIntroductionActivity activity = Robolectric.buildActivity(AudioScoreIntroductionActivity.class).setup().get();
        assertEquals(activity.getString(R.string.specialty_scoring_system), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(R.id.btn_open_vip).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's start is read only
        // once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://parent.example/paycenter/index.html", next.getStringExtra(CommonWebViewActivity.EXTRA_URL));
        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
