/*
 * Builds and sends one signed event report off the calling thread, keeping the event type, count,
 * cache code and retry count as fields so EventCallback can retry or update the cache.
 */
package com.gl.reonlinegame.statistics.manager;

import com.gl.reonlinegame.statistics.DigestUtils;
import com.gl.reonlinegame.statistics.RandomUtils;
import com.gl.reonlinegame.statistics.StatisticsRequest;

public class EventRequestThread extends Thread {

    public final StatisticsManager manager;
    public final int eventType;
    public final int num;
    public final int code;
    public final int retries;

    public EventRequestThread(StatisticsManager manager, int eventType, int num, int code, int retries) {
        this.manager = manager;
        this.eventType = eventType;
        this.num = num;
        this.code = code;
        this.retries = retries;
    }

    @Override
    public void run() {
        try {
            final String key = manager.key;
            final String token = manager.token;
            // Without a key or a non-empty token nothing is sent and no callback is made, so the
            // event is neither retried nor cached.
            if (key != null && token != null && !token.isEmpty()) {
                String timestamp = String.valueOf(System.currentTimeMillis());
                String nonce = String.valueOf(RandomUtils.nextInt(99)); // 随机数字
                String information = "{'eventType':" + eventType + ",'num':" + num + "}";
                // For eventType 2 and num 7 the digest input is {'eventType':2,'num':7} followed
                // by the key, nonce and timestamp.
                String signature = DigestUtils.digest(information + manager.key + nonce + timestamp).toLowerCase(); // 小写
                StatisticsRequest.sendEvent(timestamp, nonce, signature, information, new EventCallback(this));
            }
        } catch (Exception e) {
            // Any exception while building or sending clears the manager's token-request flag.
            StatisticsManager.setRequesting(manager, false);
        }
    }
}
