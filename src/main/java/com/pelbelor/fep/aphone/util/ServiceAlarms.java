/*
 * Schedules a service with AlarmManager: the first trigger is now, then it repeats every
 * intervalMillis on the elapsed-realtime clock, which does not wake a sleeping device.
 */
package com.pelbelor.fep.aphone.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service now and again every interval with a repeating alarm; cancelService ends that.
 */
public class ServiceAlarms {
    public static void startService(Context context, Class<?> service, long intervalMillis) {
        alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), intervalMillis, operation(context, service));
    }

    public static void cancelService(Context context, Class<?> service) {
        alarmManager(context).cancel(operation(context, service));
        context.stopService(new Intent(context, service));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * startService and cancelService both build this PendingIntent from the same service intent
     * and request code 0, so cancel matches the alarm set earlier; newer Android versions require
     * a mutability flag such as FLAG_IMMUTABLE.
     */
    private static PendingIntent operation(Context context, Class<?> service) {
        return PendingIntent.getService(context, 0, new Intent(context, service), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
