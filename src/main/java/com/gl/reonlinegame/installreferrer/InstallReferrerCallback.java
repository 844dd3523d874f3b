package com.gl.reonlinegame.installreferrer;

/**
 * 安装参数回调, json 形如 {"referrerUrl": "..."}
 */
public interface InstallReferrerCallback {
    void success(String json);
}
