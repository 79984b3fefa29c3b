package zhl.common.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import zhl.common.request.Request;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestListener;

/**
 * Stand-in for the common library's base screen (outside code): the hooks its screens override,
 * a main-thread handler, a loading dialog, toasts and requests run through RequestExecutor.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
    protected Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog loadingDialog;

    public void bindListeners() {
    }

    public void initData() {
    }

    public void initEvents() {
    }

    @Override
    public void onClick(View v) {
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading...");
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void executeRequest(Request request, RequestListener listener) {
        RequestExecutor.execute(request, listener);
    }
}
