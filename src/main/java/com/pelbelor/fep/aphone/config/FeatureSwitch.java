package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.util.AppPreferences;

/** Features that can be switched off by a setting ("FEATURE_" + name); on unless set off. */
public class FeatureSwitch {
    public static boolean isEnabled(String feature) {
        return AppPreferences.getBoolean(OwnApplicationLike.getAppContext(), "FEATURE_" + feature, true);
    }
}
