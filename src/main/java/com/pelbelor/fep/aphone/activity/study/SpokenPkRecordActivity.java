/*
 * Shows the signed-in user's PK wins, losses and draws. onCreate sends the profile request for the
 * id from OwnApplicationLike.getUserId, with this screen as the listener. The callbacks write
 * either the counts or an error text into one TextView.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.api.request.StudentInfoRequest;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;

import zhl.common.request.Request;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;

/** The signed-in user's PK record: wins, losses and draws, from the profile request. */
public class SpokenPkRecordActivity extends BaseActivity implements RequestListener {
    private TextView text;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SpokenPkRecordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // getUserId gives 0 when no user is stored, and the request then asks for uid 0.
        executeRequest(StudentInfoRequest.create(OwnApplicationLike.getUserId()), this);
    }

    @Override
    public void onFinish(Request request, Response response) {
        StudentInfoEntity info = (StudentInfoEntity) response.getData();
        // For example, 3 wins, 1 loss and 2 draws show as "PK 3胜 1负 2平". When the request is not
        // successful, the server's message is shown instead.
        text.setText(response.isSuccess() ? "PK " + info.pk_win_count + "胜 " + info.pk_lost_count + "负 " + info.pk_draw_count + "平" : response.getMessage());
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        text.setText(errorMsg);
    }
}
