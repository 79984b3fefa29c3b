/*
 * Shows a student's star count for the term. launch puts the uid in the intent, and onCreate sends
 * the star count request for it with this screen as the listener. The callbacks write either the
 * count or an error text into one TextView.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.api.request.StudentStarCountRequest;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;

import zhl.common.request.Request;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;

/** A student's stars this term, from the star count request. */
public class StarRecordActivity extends BaseActivity implements RequestListener {
    private TextView text;

    public static void launch(Context context, long uid) {
        context.startActivity(new Intent(context, StarRecordActivity.class).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // A missing uid extra is sent as 0.
        executeRequest(StudentStarCountRequest.create(getIntent().getLongExtra("uid", 0)), this);
    }

    @Override
    public void onFinish(Request request, Response response) {
        // The data is cast to StudentStarCountEntity only on success; otherwise the server's
        // message is shown.
        text.setText(response.isSuccess() ? "本学期的星星 " + ((StudentStarCountEntity) response.getData()).term_star_count : response.getMessage());
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        text.setText(errorMsg);
    }
}
