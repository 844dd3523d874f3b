/*
 * Single-method callback that receives one string result.
 */
package com.gl.reonlinegame.statistics;

public interface StringCallback {
    void onResult(String result);
}
