/*
 * Shows an introduction screen for the scoring system, with a back control and a button that opens
 * a payment page in the shared web-view screen. After the layout is set, xUtils fills the
 * annotated view fields, then listeners are attached and the title is filled in. Both clicks route
 * through onClick by view id.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.asyy.aphone.R;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.ui.normal.TextView;

import zhl.common.base.BaseActivity;

public class AudioScoreIntroductionActivity extends BaseActivity {

    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.btn_open_vip)
    Button openVipButton;

    /**
     * Launches the screen with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AudioScoreIntroductionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_score_introduction);
        // Must follow setContentView, because the annotated fields are looked up in the inflated
        // layout; otherwise they stay null and bindListeners would fail.
        ViewUtils.inject(this);

        bindListeners();
        initData();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // The activity itself is the listener, so both clicks arrive in onClick.
        backView.setOnClickListener(this);
        openVipButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        super.initData();

        titleView.setText(getString(R.string.specialty_scoring_system));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_open_vip:
                CommonWebViewActivity.start(AudioScoreIntroductionActivity.this, "https://parent.example/paycenter/index.html", true);
                break;
            default:
                break;
        }
    }
}
