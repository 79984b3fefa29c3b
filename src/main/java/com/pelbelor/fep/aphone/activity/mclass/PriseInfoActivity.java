/*
 * Shows the names of the users who praised a student. launch passes the student's uid in the
 * intent, and onCreate sends the profile request for that uid with this screen as the listener.
 * The callbacks then fill one TextView with either the list or an error text.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.api.request.StudentInfoRequest;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;

import zhl.common.request.Request;
import zhl.common.request.RequestListener;
import zhl.common.request.Response;

/** Who praised a student, from the profile request. */
public class PriseInfoActivity extends BaseActivity implements RequestListener {
    private TextView text;

    public static void launch(Context context, long uid) {
        context.startActivity(new Intent(context, PriseInfoActivity.class).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // A missing uid extra is sent as 0.
        executeRequest(StudentInfoRequest.create(getIntent().getLongExtra("uid", 0)), this);
    }

    @Override
    public void onFinish(Request request, Response response) {
        // An answered request that the server marks as unsuccessful shows its message instead of a
        // list.
        if (!response.isSuccess()) {
            text.setText(response.getMessage());
            return;
        }
        // The heading comes first and each name follows on its own line, so an empty praise list
        // leaves only the heading.
        StringBuilder names = new StringBuilder("赞过的人");
        for (StudentInfoEntity.PraiseUserEntity user : ((StudentInfoEntity) response.getData()).praise_user_list) {
            names.append('\n').append(user.real_name);
        }
        text.setText(names);
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        text.setText(errorMsg);
    }
}
