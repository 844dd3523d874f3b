package com.gl.reonlinegame.statistics;

public class AesKeyProvider {

    /**
     * 签名加密用的 Key (16 位)
     */
    public static String getKey() {
        return "reOnlineSignKey1";
    }

    /**
     * 解析传入 token 用的 Key (16 位)
     */
    public static String getAesKey() {
        return "reOnlineTokenKey";
    }

    /**
     * 渠道包 ContentProvider 的 authority, 由 mAppType 区分
     */
    public static String getProviderAuthority(int appType) {
        switch (appType) {
            case 0:
                return "com." + "bi" + "gbi" + "g.pro" + "vider";
            case 1:
                return "com." + "day" + "day" + ".pro" + "vider";
            default:
                return "";
        }
    }
}
