/*
 * Gives this install one stable UUID. It is read from private preferences or created and stored on
 * first use, then cached in a static field for the rest of the process.
 */
package com.velvalix.booksdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A UUID made once per install and kept in the SDK's preferences, naming this device to the
 * platform.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static UUID uuid;

    /**
     * Double-checked under the class lock, so only the first constructor in a process touches
     * preferences. Later instances reuse the cached value.
     */
    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                        // commit writes synchronously, so the new id is stored before it is used,
                        // and reinstalls start over with a fresh one.
                        prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
                    }
                    uuid = UUID.fromString(id);
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
