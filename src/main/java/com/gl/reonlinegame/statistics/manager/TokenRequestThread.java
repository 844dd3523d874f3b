/*
 * Requests a token for one uid on its own thread, first setting the manager's requesting flag so
 * analyzeToken and requestTokenIfNeeded start nothing new while this request and its retries run.
 */
package com.gl.reonlinegame.statistics.manager;

import com.gl.reonlinegame.statistics.StatisticsRequest;
import com.gl.reonlinegame.utils.LoggerUtils;

public class TokenRequestThread extends Thread {

    public final StatisticsManager manager;
    public final String uid;
    public final int retries;

    public TokenRequestThread(StatisticsManager manager, String uid, int retries) {
        this.manager = manager;
        this.uid = uid;
        this.retries = retries;
    }

    @Override
    public void run() {
        try {
            StatisticsManager.setRequesting(manager, true);
            LoggerUtils.print("StatisticsManager  --> getTaskToken uid " + uid);
            StatisticsRequest.sendTaskToken(uid, new TokenCallback(this));
        } catch (Exception e) {
        }

    }
}
