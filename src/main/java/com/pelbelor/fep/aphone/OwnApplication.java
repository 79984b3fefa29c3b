package com.pelbelor.fep.aphone;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * The application class: Tinker's loader runs it, loads any installed patch and then hands every
 * application call on to OwnApplicationLike.
 */
public class OwnApplication extends TinkerApplication {
    public OwnApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.pelbelor.fep.aphone.OwnApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
