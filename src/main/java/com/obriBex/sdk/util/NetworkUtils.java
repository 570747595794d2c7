/*
 * Describes the device's current network through the application context: a multi-line text dump
 * of telephony details, and a coarse label such as 2G, 3G, 4G, Wi-Fi or none. getNetworkTypeName
 * asks getNetworkTypeCode for a code. That method reads the active connection and, for mobile
 * data, the telephony network type. mapNetworkType then folds the result into a small set of codes
 * that the name switch turns into text.
 */
package com.obriBex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obriBex.sdk.SdkApplication;

import java.text.DecimalFormat;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

/**
 * network工具类
 *
 */
public class NetworkUtils {
    private static DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Any exception while reading telephony values, including a missing service, returns "" and
     * drops the lines already built.
     */
    public static String getNetworkDetails() {
        StringBuffer mStringBuffer = new StringBuffer();
        try{
            TelephonyManager tm = (TelephonyManager) SdkApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            mStringBuffer.append("\n获取SIM卡提供商的国家代码: " + tm.getSimCountryIso());
            mStringBuffer.append("\n获取网络运营商代号: " + tm.getNetworkOperator());
            mStringBuffer.append("\n获取网络运营商名称: " + tm.getNetworkOperatorName());
            mStringBuffer.append("\n国际长途区号: " + tm.getNetworkCountryIso());
            mStringBuffer.append("\n获取网络类型: " + tm.getNetworkType());
            mStringBuffer.append("\n获取数据连接状态: " + tm.getDataState());
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }

        return mStringBuffer.toString();
    }

    /**
     * 获取NetWork的类型
     *
     * @return {@link String}
     */
    public static String getNetworkTypeName() {
        String net = null;
        // Codes: 1 is 2G, 2 is 3G, 3 is 4G, -101 is Wi-Fi, -1 is no connection, and 0 or anything
        // else is unknown.
        switch (getNetworkTypeCode()) {
            case 0:
                net = "未知";
                break;
            case 1:
                net = "2G";
                break;
            case 2:
                net = "3G";
                break;
            case 3:
                net = "4G";
                break;
            case -101:
                net = "Wi-Fi";
                break;
            case -1:
                net = "无";
                break;
            default:
                net = "未知";
                break;
        }
        return net;
    }

    private static int getNetworkTypeCode() {
        // Stays 0, which maps to unknown, when the connection is neither Wi-Fi nor mobile or when
        // an exception is caught.
        int netType = 0;
        try{
            ConnectivityManager cm = (ConnectivityManager) SdkApplication.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();  //activeNetwork
            // A missing, unavailable or disconnected active network counts as no connection (-1).
            if (null == networkInfo || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                netType = -1;    //无网络
            } else {
                int nType = networkInfo.getType();
                if (nType == ConnectivityManager.TYPE_WIFI) {    //wifi
                    // -101 and -1 are negative, so they cannot clash with TelephonyManager network
                    // types, and mapNetworkType passes them through unchanged.
                    netType = -101;
                } else if (nType == ConnectivityManager.TYPE_MOBILE) {//手机网络
                    TelephonyManager telephonyManager = (TelephonyManager) SdkApplication
                            .getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                    netType = telephonyManager.getNetworkType();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // For example, a mobile LTE connection gives NETWORK_TYPE_LTE, which maps to 3 and is
        // shown as 4G.
        return mapNetworkType(netType);
    }


    /**
     * Buckets telephony types into generations; a type not listed here maps to 0, unknown.
     */
    private static int mapNetworkType(int networkType) {
        switch (networkType) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:   //api<8 : replace by 11
                return 1;  //2G
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_B:  //api<9 : replace by 12
            case NETWORK_TYPE_EHRPD:   //api<11: replace by 14
            case NETWORK_TYPE_HSPAP:   //api<13: replace by 15
                return 2;   //3G
            case NETWORK_TYPE_LTE:     //api<11: replace by 13
                return 3;
            case -101:
                return -101;
            case -1:
                return -1;
            default:
                return 0;
        }
    }

}
