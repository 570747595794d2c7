/*
 * Holds SDK-wide settings as mutable public statics read by the rest of the SDK, plus the flag
 * that guards purchases.
 */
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
     * 网关地址与连接失败日志地址
     */
    public static String gateUrl = "https://gate.service.example/gate/android";
    public static String connectionLogUrl = "https://log.service.example/v1/log/androidLog";
    /**
     * Defaults to false; JsBridge sets it while a purchase request is under way and clears it
     * after a delay or on error.
     */
    public static boolean  orderInProgress ;
}
