/*
 * Holds the string key names for device, network, storage and app attributes, plus the android
 * value for the os key, a storage file name and a loop limit. Every member is static and is read
 * through the class without an instance. All keys are plain case-sensitive strings, so each must
 * be spelled exactly as its constant's value.
 */
package com.solmevan.jice.device;

public class ConstantAPI {
    /**
     * sp的存储的文件名
     */
    public static final String SP_JSON = "common_json";


    /**
     * The value adm_id differs from ADMID's value admid, so these two constants name separate keys
     * and can't be swapped.
     */
    public static final String ADM_ID = "adm_id";
    /**
     * 操作系统
     */
    public static final String OS = "os";
    /**
     * 操作系统值
     */
    public static final String OS_VALUE = "android";
    /**
     * 操作系统版本号
     */
    public static final String OS_VERSION = "osv";

    /**
     * mac地址
     */
    public static final String MAC = "mac";
    /**
     * mac地址1
     */
    public static final String MAC1 = "mac1";
    /**
     * 路由器名字
     */
    public static final String AP_NAME = "ap_name";
    /**
     * 路由器地址
     */
    public static final String AP_MAC = "ap_mac";
    /**
     * 设备型号
     */
    public static final String MODEL = "model";


    /**
     * 设备品牌
     */
    public static final String BRAND = "brand";
    /**
     * androidid
     */
    public static final String ANDROIDID = "androidID";
    /**
     * mcc和mnc的值
     */
    public static final String IT = "it";
    /**
     * Unlike ADM_ID, this key has no underscore.
     */
    public static final String ADMID = "admid";
    public static final String UUID = "uuid";
    public static final String CONVERSIONID = "conversionid";
    /**
     * 应用版本号
     */
    public static final String APPV = "appv";
    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "package_name";
    /**
     * 灯信息
     */
    public static final String LIGHT = "light";
    /**
     * 网络
     */
    public static final String NET = "net";
    /**
     * 屏幕像素
     */
    public static final String SCREENPIXELS = "screenpix";
    /**
     * 地区
     */
    public static final String OS_ZONE = "os_zone";
    /**
     * imei
     */
    public static final String IMEI = "imei";
    /**
     * imsi
     */
    public static final String IMSI = "imsi";
    /**
     * ram 存储内存 剩余大小
     */
    public static final String RAM_FREESIZE = "ram_freesize";
    /**
     * ram 存储内存 全部大小
     */
    public static final String RAM_ALLSIZE = "ram_allsize";

    /**
     * 手机 sd卡 存储内存 剩余大小
     */
    public static final String SD_FREESIZE = "sd_freesize";
    /**
     * 手机 sd卡 存储内存 全部大小
     */
    public static final String SD_ALLSIZE = "sd_allsize";
    /**
     * 是否拥有root权限
     */
    public static final String IS_ROOT = "is_root";
    /**
     * ip 地址
     */
    public static final String LOCAL_IP = "local_ip";
    /**
     * Key spellings in this group mix styles: cellInfo is camel case while wifi_list uses an
     * underscore. Use the constants rather than retyping the strings.
     */
    public static final String WIFI_LIST = "wifi_list";
    public static final String CELLINFO = "cellInfo";

    public static final String CELLINFO_NEIGHBOR = "cellInfo_neighbor";
    /**
     * 流量
     */
    public static final String TRAFFICS = "netflow";
    /**
     * The network_list, app_list and progress_list keys all end in _list, like wifi_list.
     */
    public static final String NETWORK_LIST = "network_list";
    public static final String APP_LIST = "app_list";
    public static final String PROGRESS_LIST = "progress_list";

    /**
     * 开机时间
     */
    public static final String MACHINE_START_TIME = "machine_start_time";

    //最多循环多少次
    public static int RANDOM_COUNT = 5;
    /**
     * MNC and MCC are separate keys here, while the IT key above is described as holding both
     * values together.
     */
    public static final String MNC = "mnc";
    public static final String MCC = "mcc";
    public static final String CID = "cid";

    /**
     * deviceInfo is camel case, like androidID and cellInfo, while idfa is all lowercase.
     */
    public static final String IDFA = "idfa";
    public static final String DEVICEINFO = "deviceInfo";


}
