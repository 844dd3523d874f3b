/*
 * Fetches the Play install referrer once per start call and hands it to a registered callback as a
 * JSON object with a referrerUrl entry. start builds a client and opens a connection, and the
 * listener reacts to the setup result. Only OK leads to getArgs, which reads the referrer,
 * converts it, calls the callback and closes the connection. The callback must be set before the
 * connection succeeds, because getArgs reads it at that moment and only logs when it is absent.
 * One shared instance holds the client and the callback across calls.
 */
package com.gl.reonlinegame.installreferrer;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.gl.reonlinegame.GLConfigure;
import com.gl.reonlinegame.utils.LoggerUtils;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 应用安装页面参数管理器
 */

public class InstallReferrerManager {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile InstallReferrerManager instance;
    private InstallReferrerClient mReferrerClient;
    private InstallReferrerCallback mCallback;

    /**
     * 开始获取参数
     */
    public void start() {
        // Each call replaces the client field with a new client, so a later start drops the
        // reference to an earlier one.
        mReferrerClient = InstallReferrerClient.newBuilder(GLConfigure.getApplication()).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK proceeds; the three error codes just log, and any other code is ignored.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        getArgs();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        LoggerUtils.print("InstallReferrerResponse  --->  FEATURE_NOT_SUPPORTED " +
                                "   --> API not available on the current Play Store app. ");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        LoggerUtils.print("InstallReferrerResponse  --->  SERVICE_UNAVAILABLE " +
                                "--> Connection couldn't be established.");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
                        LoggerUtils.print("InstallReferrerResponse  --->  PERMISSION_ERROR ");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Clearing the field makes getArgs skip its work if it runs after the service has
                // dropped.
                mReferrerClient = null;
            }
        });
    }

    /**
     * 获取参数
     */
    private void getArgs() {
        try {
            if (mReferrerClient != null) {
                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                if (response != null) {
                    String referrerUrl = response.getInstallReferrer();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("referrerUrl", referrerUrl);
                    String json = new Gson().toJson(data);
                    if (mCallback != null) {
                        mCallback.success(json);
                    } else {
                        LoggerUtils.print("自动邀请监听未添加");
                    }
                }
                // Closes the connection whether or not details came back, so one successful setup
                // produces at most one callback.
                mReferrerClient.endConnection();
            }
        } catch (RemoteException e) {
            mReferrerClient.endConnection();
        }
    }

    /**
     * 设置回调接口
     *
     * @param callback InstallReferrerCallback
     * @return InstallReferrerManager, so that start can follow
     */
    public InstallReferrerManager setCallback(InstallReferrerCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * 获取实例
     *
     * @return InstallReferrerManager
     */
    public static InstallReferrerManager getInstance() {
        if (instance == null) {
            synchronized (InstallReferrerManager.class) {
                if (instance == null) {
                    instance = new InstallReferrerManager();
                }
            }
        }
        return instance;
    }
}
