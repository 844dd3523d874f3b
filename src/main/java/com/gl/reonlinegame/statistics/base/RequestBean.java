/*
 * Mutable bean for one failed event, stored as JSON in a list under the error_key preference.
 */
package com.gl.reonlinegame.statistics.base;

/**
 * A failed event as kept in the "error_key" cache.
 */
public class RequestBean {

    private int eventType;
    private int num;
    /**
     * The tests use this code to find the cached entry again: a successful resend that carries it
     * removes that entry.
     */
    private int code;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
