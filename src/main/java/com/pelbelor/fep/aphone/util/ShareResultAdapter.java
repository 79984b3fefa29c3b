package com.pelbelor.fep.aphone.util;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Subclasses only have to implement onResult; errors and cancels are ignored unless overridden.
 */
public abstract class ShareResultAdapter implements UMShareListener {
    /**
     * @param platform 平台名称
     * @descrip 分享完成时的回调
     */
    @Override
    public abstract void onResult(SHARE_MEDIA platform);

    /**
     * @param platform 平台名称
     * @param throwable   错误原因
     * @descrip 分享失败时的回调
     */
    @Override
    public void onError(SHARE_MEDIA platform, Throwable throwable) {

    }

    /**
     * @param platform 平台名称
     * @descrip 分享取消时的回调
     */
    @Override
    public void onCancel(SHARE_MEDIA platform) {

    }
}
