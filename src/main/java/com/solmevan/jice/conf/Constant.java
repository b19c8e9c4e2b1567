/*
 * Gathers the library's fixed values as public static final fields: payload and event key names,
 * conversion event names, display types, queue timing, log tags and error-message text. A field
 * carries no state and needs no call order. The one-day and one-week spans come from android
 * DateUtils, while the queue periods are written out as arithmetic.
 */
package com.solmevan.jice.conf;

import android.text.format.DateUtils;

public class Constant {
    public static final String DEFAULT_LANGUAGE = "zh_CN";

    /**
     * One day from DateUtils.DAY_IN_MILLIS, 86,400,000 milliseconds; the week bound below is seven
     * times that, 604,800,000.
     */
    public static final long DATE_ONEDAY_INTERVIAL = DateUtils.DAY_IN_MILLIS;
    public static final long MAX_EXPIRE_INTERVIAL = DateUtils.WEEK_IN_MILLIS;
    /**
     * A plain count of 10, typed long like the intervals above but not derived from DateUtils.
     */
    public static final long MAX_EXPIRE_RETURY_DAY = 10;

    // 开发阶段调试日志使用
    public static final boolean localDebug = false;
    /**
     * Each message starts with the method name it reports from; the first two end with a colon,
     * ready for a value to follow.
     */
    public static final String ERRORMSG_EVENT_LEGALFORMAT = "judgeEventHasExpired event legal format:";
    public static final String ERRORMSG_EXPIRE_LEGALFORMAT = "judgeEventHasExpired expire legal format:";
    public static final String ERRORMSG_INITSYSEVENT_EMPTY = "initSysEvent eventname or expire is empty";
    public static final String ERRORMSG_CUSTOMEVENT_BUNDLE_EMPTY = "handlerCustomEvent bundle get eventname is empty or eventlabel is defaultlabel";

    // PushView展现类型show
    public static final String PUSHSHOW_TYPE_IMAGE = "image";
    /**
     * The web type is the same string as COMMON_URL, "url", so the two compare equal wherever they
     * meet.
     */
    public static final String PUSHSHOW_TYPE_WEB = "url";

    // 队列参数限制
    public static final long FAILED_QUEUE_PERIOD_INTERVIAL = 15 * 1000;
    /**
     * Equal to the failed-queue period, 15 * 1000 = 15000; the two are separate fields, so
     * changing one leaves the other alone.
     */
    public static final long NORMAL_QUEUE_PERIOD_INTERVIAL = 15 * 1000;
    public static final int QUEUE_MAX_SEND_COUNT = 30;

    // 配置文件字段
    public static final String META_APPKEY = "com.solmevan.jice.appKey";
    public static final String META_CHANNELID = "com.solmevan.jice.channelId";

    // 网络配置
    public static final String SDK_VERSION = "2.0.3_solmevan";
    /**
     * Two alternative log-tag prefixes, each ending with a space so message text can follow
     * directly.
     */
    public static final String ERRORTAG_TEST = "[JicePushTest] ";
    public static final String ERRORTAG_OFFICAL = "[JicePush] ";

    // 通用参数
    public static final String COMMON_TYPE = "type";
    public static final String COMMON_START = "start";
    public static final String COMMON_END = "end";
    public static final String COMMON_ORDERID = "orderId";
    public static final String COMMON_PRICE = "price";
    public static final String COMMON_ID = "id";
    public static final String COMMON_URL = "url";
    /**
     * The message in ERRORMSG_CUSTOMEVENT_BUNDLE_EMPTY treats an event label equal to this value
     * as missing.
     */
    public static final String COMMON_DEFAULTLABEL = "defaultlabel";
    public static final String COMMON_SDKV = "sdkv";
    public static final String COMMON_APPID = "appid";
    public static final String COMMON_EVENTNAME = "eventname";
    public static final String COMMON_USERID = "userid";
    public static final String COMMON_WIDTH = "width";
    public static final String COMMON_HEIGHT = "height";
    // 服务端传入的错误消息
    public static final String COMMON_ERRORMSG = "errormsg";
    public static final String COMMON_EVENTLABEL = "eventlabel";
    // PushActivity传入的素材路径key名
    public static final String COMMON_MATERIAL = "material";
    // 活动中心点击链接跳转传入参数名
    public static final String COMMON_TARGET_URL = "target_url";

    // 活动广告系统事件
    public static final String CONVERSION_EVENT_ADACTIVE = "adactive";
    public static final String CONVERSION_EVENT_ADREG = "adreg";
    public static final String CONVERSION_EVENT_ADLOGIN = "adlogin";
    public static final String CONVERSION_EVENT_ADORDER = "adorder";
    public static final String CONVERSION_EVENT_ADSTART = "adstart";
    public static final String CONVERSION_EVENT_ADPURCHASE = "adpurchase";

    // PushView参数定义
    public static final String INTENTCODE_PUSHVIEWCONFIG = "pushviewconfig";
    /**
     * Prefix for the material cache directory; the activity and close-image names next to it are
     * bare names, with no package or file extension.
     */
    public static final String MATERIAL_CACHEPATHDIR_PREFIX = "Material";
    public static final String PUSHVIEW_CONTAINER_ACTIVITYNAME = "JicePushActivity";
    public static final String RESOURCE_CLOSE_IMAGE = "close_btn";

    // 通用事件参数
    public static final String COMMON_TIME = "time";
    public static final String COMMON_IT = "it";
    public static final String COMMON_CAMPAIGNID = "campaignId";
    public static final String COMMON_PUSHID = "pushid";
    public static final String COMMON_JICEID = "jiceID";
    public static final String COMMON_TIMES = "times";

    /**
     * Renaming a Java constant is harmless, but changing its string value changes every key built
     * from it.
     */
    public static final String COMMON_SDK = "sdk";
    public static final String COMMON_SYSTEM = "system";
    public static final String COMMON_LIB = "lib";

    public static final String COMMON_CONV = "conv";
    public static final String COMMON_CH = "ch";

    public static final String COMMON_PROFILE = "profile";
    public static final String COMMON_IDFA = "idfa";
    public static final String COMMON_ACCOUNT = "account";
    public static final String COMMON_VERTICAL = "vertical";
    public static final String COMMON_HORIZONTAL = "horizontal";

    // 谷歌渠道统计Referrer
    public static final String GOOGLE_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

}
