package com.gl.reonlinegame.statistics.base;

/**
 * The decrypted token passed to setToken: the channel user's uid.
 */
public class AnalyzeBean {

    private String uid;

    public String getUid() {
        return uid;
    }
}
