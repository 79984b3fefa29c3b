/*
 * Lists recordings that the caller hands over and sends no request of its own. launch puts the
 * list and the uid in the intent. onCreate writes a heading with the uid, then one line for each
 * recording, into a TextView.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;

import java.util.ArrayList;

/** A student's recordings as given: name, unit and score of each. */
public class StudentRecordActivity extends BaseActivity {
    public static void launch(Context context, ArrayList<StudentRecordEntity> records, long uid) {
        context.startActivity(new Intent(context, StudentRecordActivity.class).putExtra("records", records).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder list = new StringBuilder("闯关录音 " + getIntent().getLongExtra("uid", 0));
        for (StudentRecordEntity record : (ArrayList<StudentRecordEntity>) getIntent().getSerializableExtra("records")) {
            // Each line reads the name, the unit name and total_score divided by 100, followed by
            // 分.
            list.append('\n').append(record.name).append(' ').append(record.unit_name).append(' ').append(record.total_score / 100).append("分");
        }
        TextView text = new TextView(this);
        text.setText(list);
        setContentView(text);
    }
}
