/*
 * Shows the signed-in user's name, school and class in one TextView, read from the user object
 * that OwnApplicationLike.getUserInfo loads from preferences.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.entity.UserEntity;

/** The signed-in user's info: name, school and class. */
public class MeUserInfoActivity extends BaseActivity {
    public static void launch(Context context) {
        context.startActivity(new Intent(context, MeUserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a user to be stored under USER_INFO_KEY, since its fields are read directly.
        UserEntity user = OwnApplicationLike.getUserInfo();
        TextView text = new TextView(this);
        text.setText(user.real_name + "\n" + user.school_name + " " + user.class_name);
        setContentView(text);
    }
}
