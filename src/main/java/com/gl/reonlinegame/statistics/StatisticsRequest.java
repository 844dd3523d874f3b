/*
 * Sends the two statistics calls, event and task token, through the same pipeline. Each builds a
 * parameter map, serializes it to JSON, derives a per-request AES key from a freshly encrypted
 * sign, encrypts the JSON, and posts it with headers from HeaderBuilder. Every early return, for a
 * missing Application, sign or encrypted body, drops the request without invoking the callback.
 */
package com.gl.reonlinegame.statistics;

import android.app.Application;

import com.gl.reonlinegame.GLConfigure;
import com.gl.reonlinegame.statistics.http.response.BaseResponse;
import com.gl.reonlinegame.statistics.http.response.TaskTokenResponse;
import com.gl.reonlinegame.utils.AESJniUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Callback;

public class StatisticsRequest {

    /**
     * 统计埋点
     *
     * @param timestamp String
     * @param nonce     String
     * @param sign      String
     * @param body      String
     * @param callback  Callback
     */
    public static void sendEvent(String timestamp, String nonce, String sign, String body, Callback<BaseResponse> callback) {

        Application application = GLConfigure.getApplication();
        if (application == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", timestamp);
        map.put("nonce", nonce);
        map.put("sign", sign);
        map.put("body", body);
        // Version is always passed as 0 here; the sign embeds the current time and a random
        // number, so it differs from call to call.
        String encryptedSign = CryptoUtils.buildEncryptedSign(application.getPackageName(), 0);
        //data是 json
        final String data = GsonHolder.getGson().toJson(map);
        if (encryptedSign == null || data == null) {
            return;
        }
        // Uses the sign's last 16 characters as the AES key for the body; for example, a
        // 24-character sign gives characters 8 to 23. A sign shorter than 16 characters would
        // throw here.
        String key = encryptedSign.substring(encryptedSign.length() - 16);
        //data加密后 encrypted
        String encrypted = null;
        if (data != null && !data.isEmpty()) {
            try {
                encrypted = AESJniUtils.encrypt(data, key);
            } catch (Exception ignored) {
            }
        }
        if (encrypted != null && !encrypted.isEmpty()) {
            // enqueue runs the call asynchronously and reports the outcome through the given
            // callback.
            ApiClient.getApi().postEvent(encrypted, HeaderBuilder.buildHeaders(encryptedSign, data, encrypted)).enqueue(callback);
        }

    }

    /**
     * 获取Task Token
     *
     * @param uid      String
     * @param callback Callback
     */
    public static void sendTaskToken(String uid, Callback<TaskTokenResponse> callback) {
        Application application = GLConfigure.getApplication();
        if (application == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        // Only the uid and the package name go into the token request body.
        map.put("uid", uid);
        map.put("packageName", application.getPackageName());
        String encryptedSign = CryptoUtils.buildEncryptedSign(application.getPackageName(), 0);
        //data是 json
        final String data = GsonHolder.getGson().toJson(map);
        if (encryptedSign == null || data == null) {
            return;
        }
        String key = encryptedSign.substring(encryptedSign.length() - 16);
        //data加密后 encrypted
        String encrypted = null;
        if (data != null && !data.isEmpty()) {
            try {
                encrypted = AESJniUtils.encrypt(data, key);
            } catch (Exception ignored) {
            }
        }
        if (encrypted != null && !encrypted.isEmpty()) {
            ApiClient.getApi().getTaskToken(encrypted, HeaderBuilder.buildHeaders(encryptedSign, data, encrypted)).enqueue(callback);
        }
    }

}
