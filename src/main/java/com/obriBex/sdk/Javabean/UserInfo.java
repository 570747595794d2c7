package com.obriBex.sdk.Javabean;

/**
 * 当前订单的用户与商品信息，Gson序列化后作为支付的developerPayload
 */
public class UserInfo {
    /**
     * One shared instance per process, so every caller reads and overwrites the same order fields.
     */
    private static UserInfo userInfo;

    /**
     * Every field is a String, including orderMoney and roleLevel, so the Gson payload carries
     * them as JSON strings. Fields never set stay null, and Gson leaves null fields out by
     * default.
     */
    private String orderId;
    private String optorId;
    private String payId;
    private String serverId;
    private String userId;
    private String roleId;
    private String roleLevel;
    private String orderMoney;
    private String productId;
    private String extra;

    /**
     * Returns the same object after the first call, so values from an earlier order remain until
     * each setter is called again.
     */
    public static UserInfo getUserinfoInstance() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOptorId() {
        return optorId;
    }

    public void setOptorId(String optorId) {
        this.optorId = optorId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getOrderMoney() {
        return orderMoney;
    }

    public void setOrderMoney(String orderMoney) {
        this.orderMoney = orderMoney;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
