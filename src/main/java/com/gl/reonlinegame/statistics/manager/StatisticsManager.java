/*
 * Holds one shared manager with the token and signing key and starts a new thread for each event
 * report or token request. Builder.init takes the token from preferences or looks up an account
 * uid, and setToken decrypts a passed string to find a uid. A uid leads to a token request unless
 * one is already running or a token is held. Once a key is set, a process lifecycle observer
 * resends cached failed events on create, looks up the account and starts timing on resume, and
 * reports seconds in the foreground on stop. Worker threads and the main thread share token,
 * requesting and the timing fields.
 */
package com.gl.reonlinegame.statistics.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MyProcessLifecycleOwner;
import androidx.loader.content.CursorLoader;

import com.gl.reonlinegame.GLConfigure;
import com.gl.reonlinegame.statistics.AesKeyProvider;
import com.gl.reonlinegame.statistics.ErrorRecordLoader;
import com.gl.reonlinegame.statistics.GsonHolder;
import com.gl.reonlinegame.statistics.PrefsHolder;
import com.gl.reonlinegame.statistics.StringCallback;
import com.gl.reonlinegame.statistics.base.AnalyzeBean;
import com.gl.reonlinegame.statistics.base.RequestBean;
import com.gl.reonlinegame.utils.AESJniUtils;
import com.gl.reonlinegame.utils.LoggerUtils;

import java.util.List;

public class StatisticsManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    public volatile static StatisticsManager instance;

    public volatile LifecycleObserver lifecycleObserver;

    public String token;// token
    public String key;// 签名用的 Key
    public Long startTime;
    /**
     * Chained assignment starts both startTime and duration at 0.
     */
    public Long duration = startTime = 0L;
    /**
     * Set true by TokenRequestThread and cleared by TokenCallback or a failing EventRequestThread;
     * while true, no new token request is started.
     */
    public boolean requesting = false;

    public static StatisticsManager getInstance() {
        // Checked again inside the lock, so two threads racing here still create only one
        // instance.
        if (instance == null) {
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    public static Builder start() {
        return new Builder();
    }

    // 设置是否正在请求 token
    public static boolean setRequesting(StatisticsManager manager, boolean requesting) {
        // Returns the value just set, not the earlier one.
        manager.requesting = requesting;
        return requesting;
    }

    /**
     * 新闻点击
     */
    public void RecordNews() {
        startRequest(3, 1);
    }

    /**
     * 开始请求:开启线程上报事件，需要 key 与 token 不为空
     *
     * @param type  参数 : 1为停留时长,2为等级，3为新闻，4为转盘，5为观看广告视频
     * @param level 参数:停留秒数，等级对应的数字，其余默认为1
     */
    public void startRequest(int type, int level) {
        // Code -1 marks an event that is not in the failure cache, and retries 0 marks a first
        // send.
        postEvent(type, level, -1, 0);
    }

    /**
     * 更新等级
     *
     * @param level 等级对应的数字
     */
    public void updateLevel(int level) {
        startRequest(2, level);
    }

    /**
     * 更新幸运转盘
     */
    public void updateLuckWheel() {
        startRequest(4, 1);
    }

    /**
     * 观看广告视频
     */
    public void watchAdVideo() {

        startRequest(5, 1);
    }

    //==================================================================================================================

    /**
     * 上报事件
     *
     * @param eventType 1为停留时长,2为等级，3为新闻，4为转盘，5为观看广告视频
     * @param num       eventType 为 1 时为停留秒数，为 2 时为等级对应的数字 其余默认为 1
     * @param code      不为 -1 的情况下 为失败的事件缓存
     * @param retries   重试次数
     */
    public final void postEvent(int eventType, int num, int code, int retries) {
        // Returns at once; the report and any retries run on new threads.
        new EventRequestThread(
                this,
                eventType, num, code, retries).start();
    }

    /**
     * 根据 uid 请求 token
     *
     * @param uid     渠道用户唯一标识
     * @param retries 重试次数
     */
    public final void requestToken(String uid, int retries) {
        new TokenRequestThread(this, uid, retries).start();
    }

    //==================================================================================================================
    // 解析 token 字符串
    public void analyzeToken(String jsonData) {
        if (jsonData != null && !jsonData.isEmpty()) {
            String json;
            try {
                // The passed string is decrypted with the key from AesKeyProvider, and the plain
                // text is read as AnalyzeBean JSON.
                json = AESJniUtils.decrypt(jsonData, AesKeyProvider.getAesKey());
                if (json != null && !json.isEmpty()) {
                    LoggerUtils.print("StatisticsManager analyze json length " + json.length());
                    AnalyzeBean analyze = GsonHolder.getGson().fromJson(json, AnalyzeBean.class);
                    // If getUid returns null, the exception is caught below and only logged.
                    if (analyze != null && !analyze.getUid().isEmpty()) {
                        LoggerUtils.print("StatisticsManager analyze uid -> " + analyze.getUid());
                        if (!requesting && (token == null || token.isEmpty())) {
                            requestToken(analyze.getUid(), 0);
                        }
                    } else {
                        LoggerUtils.print("StatisticsManager analyze uid -> error");
                    }
                }
            } catch (Exception e) {
                LoggerUtils.print("StatisticsManager analyze uid -> error " + e);
            }
        }
    }

    //==================================================================================================================
    // 注册监听
    public final void registerLifecycleObserver() {
        // On the main thread the observer is removed and then added, so calling this again leaves
        // a single registration.
        LifecycleObserver observer = getLifecycleObserverImp();
        synchronized (observer) {
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (observer) {
                    MyProcessLifecycleOwner.get().getLifecycle().removeObserver(observer);
                }
                synchronized (observer) {
                    MyProcessLifecycleOwner.get().getLifecycle().addObserver(observer);
                }
            });
        }
    }

    public long getDuration() {
        return duration;
    }

    public boolean getIsHasToken() {
        // Only null is checked, so an empty token also counts as present.
        return token != null;
    }

    public String getKey() {
        return key;
    }

    // 获得生命周期监听 同步
    public LifecycleObserver getLifecycleObserverImp() {
        // Created once and returned on every call, so removeObserver in registerLifecycleObserver
        // finds the instance that was added.
        if (lifecycleObserver == null) {
            synchronized (LifecycleObserver.class) {
                if (lifecycleObserver == null) {
                    lifecycleObserver = (LifecycleEventObserver) (source, event) -> onLifecycleEvent(source, event);
                }
            }
        }
        return lifecycleObserver;
    }

    public String getToken() {
        return token;
    }

    // 重新请求失败的记录
    public void reRequestError() {
        List<RequestBean> lists = ErrorRecordLoader.loadErrorRequests();
        if (!lists.isEmpty()) {
            for (RequestBean bean : lists) {
                // Each stored event is resent with its stored code and retries 0; EventCallback
                // drops the entry only after a successful send.
                postEvent(bean.getEventType(), bean.getNum(), bean.getCode(), 0);
            }
        }
    }

    // 统计应用切前台，后台以及停留时长
    private void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
        // Lifecycle events other than these three are ignored.
        switch (event) {
            case ON_CREATE:
                LoggerUtils.print("StatisticsManager ProcessLifeCycle -> onAppCreate called");
                reRequestError();
                System.out.println("应用启动");
                break;
            case ON_RESUME:
                LoggerUtils.print("StatisticsManager ProcessLifeCycle -> onAppForeground called");
                if (token == null || token.isEmpty()) {
                    loadAccount();
                }
                startCount();
                System.out.println("应用切换到前台");
                break;
            case ON_STOP:
                LoggerUtils.print("StatisticsManager ProcessLifeCycle -> onAppBackground called");
                // Time since the last startCount; 95,400 ms in the foreground gives 95.4 s, cut to
                // 95, and is sent as event type 1 with num 95.
                duration = SystemClock.elapsedRealtime() - startTime;
                System.out.println("应用切换到后台");
                System.out.println("应用停留时间 ---->" + getDuration() * 0.001);
                startRequest(1, (int) (getDuration() * 0.001));
                break;
        }
    }

    // 开始计时
    public void startCount() {
        // elapsedRealtime counts from boot and does not change when the wall clock is set.
        startTime = SystemClock.elapsedRealtime();
    }

    private void requestTokenIfNeeded(String uid) {
        // Same guard as in analyzeToken: no request while one is running or a token is held.
        if (!requesting && (token == null || token.isEmpty())) {
            requestToken(uid, 0);
        }
    }

    /**
     * 渠道包获取本地玩家唯一标识
     */
    public final void loadAccount() {
        LoggerUtils.print("StatisticsManager -> getAccount");
        Context appContext = GLConfigure.getApplication().getApplicationContext();
        if (appContext != null) {
            // mAppType 区分渠道包类型
            final int appType = GLConfigure.mAppType;
            // Every uid found below goes through requestTokenIfNeeded.
            final StringCallback callback = this::requestTokenIfNeeded;
            // On API 30 and above the uid is the name of an account whose type depends on appType;
            // on older versions it is read from a content provider whose authority depends on
            // appType.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String accountType = "";
                switch (appType) {
                    case 0:
                        accountType = "com." + "bi" + "gbi" + "g.Ac" + "count";
                        break;
                    case 1:
                        accountType = "com." + "day" + "day" + ".Ac" + "count";
                        break;
                }

                LoggerUtils.print("StatisticsManager accountsByType --> " + accountType);

                AccountManager accountManager = AccountManager.get(appContext);
                Account[] accounts = accountManager.getAccountsByType(accountType);

                LoggerUtils.print("StatisticsManager account --> length:" + accounts.length);
                if (accounts.length != 0) {
                    // When several accounts match, only the first is used.
                    Account account = accounts[0];
                    String uid = account.name;
                    LoggerUtils.print("StatisticsManager account --> uid:" + uid);
                    if (uid != null && !uid.isEmpty()) {
                        callback.onResult(uid);
                    }
                }
            } else {
                Uri contentUri = Uri.parse("content://" + AesKeyProvider.getProviderAuthority(GLConfigure.mAppType));
                LoggerUtils.print("StatisticsManager getContentProvider --> " + AesKeyProvider.getProviderAuthority(GLConfigure.mAppType));

                // loadInBackground runs the query on the calling thread, which is the main thread
                // when called from onLifecycleEvent.
                CursorLoader cursorLoader = new CursorLoader(appContext, contentUri, null, null, null, null);
                Cursor cursor = cursorLoader.loadInBackground();
                String name = "";
                if (cursor != null && cursor.moveToFirst()) {

                    // A row matches when the column named for this appType holds that same name,
                    // and every matching row with a non-empty uid is passed to the callback.
                    do {
                        switch (GLConfigure.mAppType) {
                            case 0:
                                name = ("bi" + "gbi" + "guser");
                                break;
                            case 1:
                                name = ("da" + "yday" + "user");
                                break;
                            default:
                                name = "";
                                break;
                        }
                        LoggerUtils.print("StatisticsManager getUserName --> " + name);

                        int userColumn = cursor.getColumnIndex(name);
                        if (0 <= userColumn && name.equals(cursor.getString(userColumn))) {
                            int uidColumn = cursor.getColumnIndex("uid");
                            if (0 <= uidColumn) {
                                String uid = cursor.getString(uidColumn);
                                if (uid != null && !uid.isEmpty()) {
                                    LoggerUtils.print("StatisticsManager uid --> " + uid);
                                    callback.onResult(uid);
                                }
                            }
                        }
                    } while (cursor.moveToNext());

                    cursor.close();
                    cursorLoader.cancelLoadInBackground();
                } else if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }
    //==================================================================================================================

    public static class Builder {

        /**
         * Every Builder works on the one shared manager.
         */
        public final StatisticsManager manager;

        public Builder() {
            manager = StatisticsManager.getInstance();
        }

        /**
         * setKey must be called before init, or no lifecycle observer is registered.
         */
        public void init() {
            LoggerUtils.print("StatisticsManager -> init  mToken：" + (StatisticsManager.getInstance().getToken() != null));

            // The token saved by TokenCallback under "token_key" is reused, and the account lookup
            // runs only when none is saved.
            if (manager.token == null) {
                String token = PrefsHolder.getPrefs().getString("token_key", "");
                LoggerUtils.print("StatisticsManager -> getToken：" + !token.isEmpty());
                if (token.isEmpty()) {
                    manager.loadAccount();
                } else {
                    manager.token = token;
                }
            }

            LoggerUtils.print("StatisticsManager -> init  mKey:" + (StatisticsManager.getInstance().getKey() != null));
            // Without a key there are no lifecycle callbacks, so no stay-time reports, account
            // lookups on resume or resends of cached events.
            if (manager.key != null) {
                manager.registerLifecycleObserver();
            }
        }

        public Builder setKey(String key) {
            LoggerUtils.print("StatisticsManager -> setKey " + (key != null));
            manager.key = key;
            return this;
        }

        // 本地没有 token 时解析传入的 token
        public Builder setToken(String result) {
            LoggerUtils.print("StatisticsManager -> setToken： " + (result != null));
            // Only the saved token is checked here, not the one held in memory.
            String token = PrefsHolder.getPrefs().getString("token_key", "");
            if (token == null || token.isEmpty()) {
                manager.analyzeToken(result);
            }
            return this;
        }
    }
}
