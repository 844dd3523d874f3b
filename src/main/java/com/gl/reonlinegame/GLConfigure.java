package com.gl.reonlinegame;

import android.app.Application;

import androidx.lifecycle.MyProcessLifecycleOwner;

/**
 * Settings the host app hands to the SDK. setApplication is called once, from the host's
 * Application.onCreate, before any other part of the SDK is used.
 */
public class GLConfigure {

    public static boolean isDebug = false;
    // 渠道包类型: 0 或 1
    public static int mAppType = 0;

    private static volatile Application application;

    public static Application getApplication() {
        return application;
    }

    /**
     * Keeps the application and attaches the process lifecycle owner to its activity callbacks.
     */
    public static void setApplication(Application app) {
        application = app;
        MyProcessLifecycleOwner.init(app);
    }
}
