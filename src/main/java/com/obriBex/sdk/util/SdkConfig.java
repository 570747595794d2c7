package com.obriBex.sdk.util;

/**
 * SDK参数配置
 */
public class SdkConfig {
    public static String appKey = "YOUR_APP_KEY";
    public static String gameCode = "1025";
    public static String channelCode = "GP";
    public static String payChannel = "GP";
    public static String loginChannel = "GP";
    public static String secret = "YOUR_SECRET";
    public static String logTag = "obriBexSDK";
    /**
     * Shared gate for JsBridge purchases; set and cleared only from the main-thread paths shown.
     */
    public static boolean  orderInProgress ;
}
