/*
 * Wraps AsyncTask so the task holds its target, such as an activity, only through a WeakReference,
 * and passes that target into each callback. Every AsyncTask hook looks the target up first and
 * skips the subclass hook when the target has been collected. In that case doInBackground returns
 * null without running.
 */
package com.velvalix.booksdk.ui;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
    /**
     * Once nothing else holds the target it can be collected, so get() may return null in any
     * hook.
     */
    protected WeakReference<WeakTarget> target;

    public WeakAsyncTask(WeakTarget target) {
        super();
        this.target = new WeakReference<>(target);
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget t = target.get();
        if (t != null) {
            onPreTask(t);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        WeakTarget t = target.get();
        // The target is fetched once here and held strongly for the whole background run.
        return t != null ? runInBackground(t, params) : null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget t = target.get();
        // The result is dropped without notice when the target is gone, so subclasses cannot rely
        // on onPostResult always running.
        if (t != null) {
            onPostResult(t, result);
        }
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        WeakTarget t = target.get();
        if (t != null) {
            onProgressTask(t, values);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        WeakTarget t = target.get();
        if (t != null) {
            onCancelledTask(t, result);
        }
    }

    protected void onPreTask(WeakTarget target) {}

    protected abstract Result runInBackground(WeakTarget target, Params... params);

    protected void onPostResult(WeakTarget target, Result result) {}

    protected void onProgressTask(WeakTarget target, Progress... values) {}

    protected void onCancelledTask(WeakTarget target, Result result) {}
}
