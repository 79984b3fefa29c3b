package com.pelbelor.fep.aphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The dubbing service: a screen binds to it and runs the dubbing pipeline through the
 * {@link DubbingTaskBinder} it returns.
 */
public class DubbingService extends Service {
    private DubbingTaskBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DubbingTaskBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
