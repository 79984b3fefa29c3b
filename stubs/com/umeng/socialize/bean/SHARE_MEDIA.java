package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share service's platforms (outside code, a share service: not rebuilt).
 */
public enum SHARE_MEDIA {
    WEIXIN, QQ
}
