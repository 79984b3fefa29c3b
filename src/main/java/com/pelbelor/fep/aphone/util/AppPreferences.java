/*
 * Holds the preference key strings the app reads and writes through the inherited
 * SharedPreferenceUtil helpers. ScoreAdjustUtil, for example, stores the fetched score ratio list
 * under SCORE_ADJUST_KEY with saveObject and reads it back with readObject. Each constant only
 * names a slot; the value type and its meaning depend on the caller. The string literal, not the
 * constant's name, identifies the stored value, so changing a literal leaves previously saved data
 * unreachable under the new key.
 */
package com.pelbelor.fep.aphone.util;

import zhl.common.utils.SharedPreferenceUtil;

/**
 * Extending SharedPreferenceUtil lets callers reach its static helpers, such as readObject and
 * saveObject, through this class along with the keys.
 */
public class AppPreferences extends SharedPreferenceUtil {
    /**
     * 上一次升级apk请求的时间key
     */
    public static final String LAST_APK_UPDATE_REQUEST_KEY = "KEY_LAST_REQUEST_APK_UPDATE";

    /**
     * 用户极光Registration Id的key
     */
    public static final String JPUSH_REGISTRATION_ID_KEY = "KEY_JPUSH_Registration_Id";

    /**
     * 分数类型及比例的key
     */
    public static final String SCORE_ADJUST_KEY = "KEY_SCORE_ADJUST";

    /**
     * 上一次更新API相关请求的请求的时间的key
     */
    public static final String API_TIMESTAMP_KEY = "KEY_API_TIMESTAMP";

    /**
     * 上一次朗读控制列表的当前页数的key
     */
    public static final String READ_PAGE_KEY = "KEY_READ_PAGE";

    /**
     * 上一次用户自己设置训练的单元的key
     */
    public static final String WORD_UNIT_KEY = "KEY_WOED_UNIT";

    public static final String P_M_KEY = "KEY_88512559587847_P_M";

    /**
     * 非wifi状态是否提示
     */
    public static final String IF_WIFI_NOTIFY_KEY = "KEY_IF_WIFI_NOTIFY";

    /**
     * 是否已提示过非wifi状态
     */
    public static final String HAS_WIFI_NOTIFY_KEY = "KEY_HAS_WIFI_NOTIFY";


    /**
     * 是否创建桌面快捷方式
     */
    public static final String HAS_DESKTOP_SHORTCUT_KEY = "KEY_HAS_DESTOP_SHORT_CUT";

    /**
     * 是否展示课堂消息数红点
     */
    public static final String CLASS_MESSAGE_ITEM_KEY = "KEY_CLASS_MESSAGE_ITEM";

    /**
     * 是否展示我消息数红点
     */
    public static final String ME_MESSAGE_INFO_KEY = "KEY_ME_MESSAGE_INFO";

    /**
     * 首次选中学校
     */
    public static final String ME_FIRST_CHOOSE_SCHOOL_KEY = "KEY_ME_FIRST_CHOOSE_SCHOOL";

    /**
     * 优惠可用数红点
     */
    public static final String ME_COUPON_COUNT_KEY = "KEY_ME_COUPON_COUNT";

    /**
     * 星星可用数红点
     */
    public static final String ME_STAR_COUNT_KEY = "KEY_ME_STAR_COUNT";

    /**
     * 配音号红点
     */
    public static final String ME_DUB_COUNT_KEY = "KEY_ME_DUB_COUNT";

    /**
     * Url配置
     */
    public static final String URL_CONFIG_KEY = "KEY_URL_CONFIG";

    /**
     * URL_CONFIG版本号
     */
    public static final String URL_CONFIG_VERSION_KEY = "KEY_URL_CONFIG_VERISON";

    /**
     * tinker版本号
     */
    public static final String TINKER_PACKAGE_VERSION_KEY = "KEY_TINKER_PACKAGE_VERSION";
    /**
     * tinker加载错误的logCat
     */
    public static final String TINKER_LOAD_ERROR_KEY = "KEY_TINKER_LOAD_ERROR";
    /**
     * 上一次轮询成功的时间
     */
    public static final String POLLING_OK_TIME_KEY = "KEY_POLING_OK_TIME";
    /**
     * 轮询间隔时间
     */
    public static final String POLLING_INTERVAL_TIME_KEY = "KEY_POLING_INTERAVL_TIME";
    /**
     * 阿里推送设备号
     */
    public static final String ALPUSH_DEVICE_ID_KEY = "KEY_ALPUSH_DEVICE_ID";

    /**
     * 开屏广告信息
     */
    public static final String OPEN_AD_INFO_KEY = "KEY_OPEN_AD_INFO";

    /**
     * 上一次选中 单元
     */
    public static final String LAST_SELECTED_UNIT_KEY = "KEY_LAST_SELECTED_UNIT";

    /**
     * 缴费情况
     */
    public static final String RJ_IS_PAY_KEY = "RJ_IS_PAY";
}
