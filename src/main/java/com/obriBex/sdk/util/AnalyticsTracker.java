/*
 * Sends game and account events to two analytics back ends at once. Each track method builds an
 * Adjust event from a fixed event token, attaches the caller's identifiers as callback parameters,
 * and then logs a Firebase event under a matching name with a Bundle holding the same identifiers.
 * The static FirebaseAnalytics handle is set only in getInstance, so getInstance has to run before
 * any method that logs to Firebase. Apart from that handle, the methods share nothing but the
 * token fields.
 */
package com.obriBex.sdk.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 数据采集工具类
 */
public class AnalyticsTracker {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AnalyticsTracker instance;
    /**
     * Passed to AppUtils.logDebug, which prints only after debug logging has been switched on.
     */
    private String logTag = SdkConfig.logTag;
    /**
     * 付费事件
     */
    String revenueToken = "ebl4uv"; // 收入
    /**
     * 启动
     */
    String startUpToken = "4io7ju"; // 初始化
    /**
     * 点击登录
     */
    String loginClickToken = "9m4ml6"; // 点击登录
    /**
     * 游客登录
     */
    String guestClickToken = "p8vupr"; // 点击游客登录
    /**
     * 点击注册
     */
    String registerClickToken = "a3yo09"; // 点击注册
    /**
     * 点击登录Facebook
     */
    String facebookClickToken = "on0pse"; // 点击登录fb
    /**
     * 支付用户
     */
    String payUserToken = "tycxaf"; // 付费用户
    /**
     * 账号登录
     */
    String loginToken = "wvr69h"; // 账号登录
    /**
     * 注册
     */
    String signUpToken = "he3hu1"; // 注册
    /**
     * 角色进入游戏
     */
    String entryToken = "ly8jge"; // 进入游戏
    /**
     * 评分提示弹出次数
     */
    String rateShowToken = "8pzw9b"; // 评分提示弹出次数
    /**
     * 分享提示弹出次数
     */
    String shareShowToken = "p7am7p"; // 分享提示弹出次数
    /**
     * 分享成功
     */
    String shareSuccessToken = "oaarbx"; // 分享成功
    /**
     * 货币变化
     */
    String assetChangeToken = "hin0o9"; // 货币变化
    /**
     * 副本成功之后玩家等级
     */
    String achieveSrToken = "7gfu31"; // 副本成功之后玩家等级
    /**
     * 副本失败之后玩家等级
     */
    String achieveMrToken = "iuw4qm"; // 副本失败之后玩家等级
    /**
     * 副本逃跑之后玩家等级
     */
    String achieveLrToken = "s6lw70"; // 副本逃跑之后玩家等级
    /**
     * 未使用
     */
    String unusedTokenR = "a4s946";
    /**
     * 未使用
     */
    String unusedTokenS = "akbxyz";
    /**
     * Static, so the single tracker instance shares it. It is reassigned from the activity passed
     * to each getInstance call.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * 获取实例
     */
    public static AnalyticsTracker getInstance(Activity activity) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        // This runs on every call, not only the first one, so the handle is refreshed even when
        // the tracker already exists.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        return instance;
    }

    /**
     * 付费事件
     */
    public void onEventPay(String money) {
        // Float.valueOf throws for a null or non-numeric amount, and nothing here catches it. For
        // example, "4.99" becomes 4.99f and is reported as 4.99 USD.
        float usd = Float.valueOf(money);
        // A local token is used instead of revenueToken, so this event is separate from the one
        // trackRevenue sends. It carries no identifiers, only the amount.
        String eventToken = "6yaaif"; // 付费事件
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.setRevenue(usd, "USD");
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 收入
     *
     * @param transactionId 订单号，作为Adjust的orderId
     */
    public void trackRevenue(String uid, String serverid, String orderid, String roleLevel, String money,
                             String transactionId, String playerid) {
        // The channel is fixed and is sent under the key channelid in both the Adjust parameters
        // and the Firebase bundle.
        String channelid = "GP";
        // Same parsing rule as onEventPay: a null or non-numeric money string throws before
        // anything is sent to either back end.
        float usd = Float.valueOf(money);
        AdjustEvent adjustEvent = new AdjustEvent(revenueToken);
        adjustEvent.setRevenue(usd, "USD");
        // The transaction id becomes the Adjust order id. The game's orderid travels only as a
        // callback parameter.
        adjustEvent.setOrderId(transactionId);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("orderid", orderid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        adjustEvent.addCallbackParameter("channelid", channelid);
        Adjust.trackEvent(adjustEvent);

        // Firebase receives the same six identifiers but no amount, so only the Adjust event
        // carries the revenue value.
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("orderid", orderid);
        bundle.putString("level", roleLevel);
        bundle.putString("channelid", channelid);
        firebaseAnalytics.logEvent("revenue", bundle);
    }

    /**
     * 启动
     */
    public void trackStartUp() {
        // No identifiers are attached to either event. Firebase still gets an empty Bundle, so the
        // event is logged with no parameters.
        AdjustEvent adjustEvent = new AdjustEvent(startUpToken);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("start_up", bundle);
    }

    /**
     * 点击登录
     */
    public void trackClickLogin() {
        // Like trackStartUp, this sends no user id, so click counts cannot be tied to an account
        // in either back end.
        AdjustEvent adjustEvent = new AdjustEvent(loginClickToken);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("click_login", bundle);
    }

    /**
     * 点击游客登录
     */
    public void trackClickGuest() {
        // Same shape as trackClickLogin; only the token and the Firebase event name click_guest
        // differ.
        AdjustEvent adjustEvent = new AdjustEvent(guestClickToken);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("click_guest", bundle);
    }

    /**
     * 点击注册账号
     */
    public void trackClickRegister() {
        // Same shape as the other click methods; only the token and the event name click_reg
        // differ.
        AdjustEvent adjustEvent = new AdjustEvent(registerClickToken);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("click_reg", bundle);
    }

    /**
     * 点击Facebook登陆
     */
    public void trackClickFacebook() {
        // Same shape as the other click methods; only the token and the event name click_fb
        // differ.
        AdjustEvent adjustEvent = new AdjustEvent(facebookClickToken);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("click_fb", bundle);
    }

    /**
     * 付费用户
     */
    public void trackPayUser(String uid, String serverid, String roleLevel, String playerid) {
        // Unlike trackRevenue, no amount or order is sent, only the uid, server, player and level.
        AdjustEvent adjustEvent = new AdjustEvent(payUserToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("level", roleLevel);
        firebaseAnalytics.logEvent("pay_user", bundle);
    }

    /**
     * 账号登录
     */
    public void trackLogin(String uid, String loginType) {
        // loginType is forwarded as given under the key login_type in both back ends, with no
        // check of its value.
        AdjustEvent adjustEvent = new AdjustEvent(loginToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("login_type", loginType);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("login_type", loginType);
        firebaseAnalytics.logEvent("login", bundle);
    }

    /**
     * 注册
     */
    public void trackSignUp(String uid, String serverid, String playerid) {
        // Printed only when AppUtils debug logging is on.
        AppUtils.logDebug(logTag, "onRegister:sign_up");
        AdjustEvent adjustEvent = new AdjustEvent(signUpToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        firebaseAnalytics.logEvent("sign_up", bundle);
    }

    /**
     * 进入游戏
     */
    public void trackEntry(String uid, String serverid, String roleLevel, String playerid) {
        // Carries the same four keys as trackPayUser, namely uid, serverid, playerid and level.
        AdjustEvent adjustEvent = new AdjustEvent(entryToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("level", roleLevel);
        firebaseAnalytics.logEvent("entry", bundle);
    }

    /**
     * 角色等级达到xx级
     */
    public void trackRoleLevel(String uid, String serverid, String roleLevel, String playerid) {
        // The level is matched by building a key string, so only the exact strings "4", "8", "12",
        // "16" and "20" match. For example, roleLevel "8" gives "Adjust_RoleLevel8", takes the
        // second branch and logs level_8, while "08" or "9" matches no branch.
        String roleLevelKey = "Adjust_RoleLevel" + roleLevel;
        // Stays empty when no milestone branch matches, and that empty value is what suppresses
        // the Adjust event below.
        String eventToken = "";

        // The bundle is filled before the branch but logged only inside a matching branch, so a
        // non-milestone level sends nothing to Firebase either.
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        if (roleLevelKey.equals("Adjust_RoleLevel4")) { // 角色等级达到4级
            eventToken = "j777ey";
            firebaseAnalytics.logEvent("level_4", bundle);
        } else if (roleLevelKey.equals("Adjust_RoleLevel8")) { // 角色等级达到8级
            eventToken = "gxkcul";
            firebaseAnalytics.logEvent("level_8", bundle);
        } else if (roleLevelKey.equals("Adjust_RoleLevel12")) { // 角色等级达到12级
            eventToken = "76ih5q";
            firebaseAnalytics.logEvent("level_12", bundle);
        } else if (roleLevelKey.equals("Adjust_RoleLevel16")) { // 角色等级达到16级
            eventToken = "17dxoq";
            firebaseAnalytics.logEvent("level_16", bundle);
        } else if (roleLevelKey.equals("Adjust_RoleLevel20")) { // 角色等级达到20级
            eventToken = "b6e0qf";
            firebaseAnalytics.logEvent("level_20", bundle);
        }

        // For a milestone level the Firebase event has already gone out inside the branch, so the
        // Adjust event follows it.
        if (!TextUtils.isEmpty(eventToken)) {
            // The level is not attached as a parameter, because the chosen token already
            // identifies it.
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("uid", uid);
            adjustEvent.addCallbackParameter("serverid", serverid);
            adjustEvent.addCallbackParameter("playerid", playerid);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * 评分提示弹出次数
     */
    public void trackRateShow(String uid, String serverid, String playerid) {
        // No level is attached, unlike the dungeon-result and asset events below.
        AdjustEvent adjustEvent = new AdjustEvent(rateShowToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        firebaseAnalytics.logEvent("rate_show", bundle);
    }

    /**
     * 分享提示弹出次数
     */
    public void trackShareShow(String uid, String serverid, String playerid, String shareId) {
        // shareId is passed through unchanged under the key share_id in both back ends.
        AdjustEvent adjustEvent = new AdjustEvent(shareShowToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("share_id", shareId);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("share_id", shareId);
        firebaseAnalytics.logEvent("share_show", bundle);
    }

    /**
     * 分享成功
     */
    public void trackShareSuccess(String uid, String serverid, String playerid, String shareId) {
        // Uses the same four keys as trackShareShow, so the show event and the success event for
        // one share id carry identical parameters.
        AdjustEvent adjustEvent = new AdjustEvent(shareSuccessToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("share_id", shareId);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("share_id", shareId);
        firebaseAnalytics.logEvent("share_success", bundle);
    }

    /**
     * 货币变化
     *
     * @param roleLevel  等级
     * @param changeNum  变化数值
     * @param actionType 变化类型
     */
    public void trackAssetChange(String uid, String serverid, String roleLevel, String playerid,
                                 String changeNum, String actionType) {
        // changeNum and actionType are forwarded as strings without parsing, so their sign and
        // meaning are whatever the caller sends.
        AdjustEvent adjustEvent = new AdjustEvent(assetChangeToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        adjustEvent.addCallbackParameter("change_num", changeNum);
        adjustEvent.addCallbackParameter("action_type", actionType);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("level", roleLevel);
        bundle.putString("change_num", changeNum);
        bundle.putString("action_type", actionType);
        firebaseAnalytics.logEvent("asset_change", bundle);
    }

    /**
     * 副本成功之后玩家等级
     */
    public void trackAchieveSr(String uid, String serverid, String roleLevel, String playerid) {
        // The three dungeon-result methods send the same four identifiers. Only the token and the
        // Firebase event name differ.
        AdjustEvent adjustEvent = new AdjustEvent(achieveSrToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("level", roleLevel);
        firebaseAnalytics.logEvent("achieve_sr", bundle);
    }

    /**
     * 副本失败之后玩家等级
     */
    public void trackAchieveMr(String uid, String serverid, String roleLevel, String playerid) {
        // Same payload as trackAchieveSr, with its own token and the event name achieve_mr.
        AdjustEvent adjustEvent = new AdjustEvent(achieveMrToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("level", roleLevel);
        firebaseAnalytics.logEvent("achieve_mr", bundle);
    }

    /**
     * 副本逃跑之后玩家等级
     */
    public void trackAchieveLr(String uid, String serverid, String roleLevel, String playerid) {
        // Same payload as trackAchieveSr, with its own token and the event name achieve_lr.
        AdjustEvent adjustEvent = new AdjustEvent(achieveLrToken);
        adjustEvent.addCallbackParameter("uid", uid);
        adjustEvent.addCallbackParameter("serverid", serverid);
        adjustEvent.addCallbackParameter("playerid", playerid);
        adjustEvent.addCallbackParameter("level", roleLevel);
        Adjust.trackEvent(adjustEvent);

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("serverid", serverid);
        bundle.putString("playerid", playerid);
        bundle.putString("level", roleLevel);
        firebaseAnalytics.logEvent("achieve_lr", bundle);
    }
}
