/*
 * Handles the server reply to one event report, reading the event type, count, cache code and
 * retry count from the EventRequestThread that sent it. A failure, or a reply that is not
 * successful, asks that thread's manager to post the same event again on a new thread with retries
 * one higher. Only past the retry limit does it touch the stored list. A success for an event that
 * came from that list (code other than -1) rewrites the list without it.
 */
package com.gl.reonlinegame.statistics.manager;

import com.gl.reonlinegame.statistics.GsonHolder;
import com.gl.reonlinegame.statistics.ErrorRecordLoader;
import com.gl.reonlinegame.statistics.PrefsHolder;
import com.gl.reonlinegame.statistics.base.RequestBean;
import com.gl.reonlinegame.statistics.http.response.BaseResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Resends a failed event, or one the server answers with an error status, until retries passes 5,
 * then keeps it in the "error_key" cache. After a resend succeeds, its entry is removed from that
 * cache.
 */
public class EventCallback implements Callback<BaseResponse> {

    public final EventRequestThread thread;

    public EventCallback(EventRequestThread thread) {
        this.thread = thread;
    }

    @Override
    public void onFailure(Call<BaseResponse> call, Throwable t) {
        // Retries start at 0, so a report failing every time is sent with retries 0 through 6,
        // seven sends in all, before this branch caches it.
        if (thread.retries > 5) {
            // 超过重试次数，未缓存过的事件存入失败缓存
            List<RequestBean> list = ErrorRecordLoader.loadErrorRequests();
            boolean cached = false;
            for (RequestBean bean : list) {
                // Entries are matched by code: an event resent from the cache keeps its stored
                // code, so it is not added a second time.
                if (bean.getCode() == thread.code) {
                    cached = true;
                    break;
                }
            }
            if (!cached) {
                RequestBean bean = new RequestBean();
                bean.setEventType(thread.eventType);
                bean.setNum(thread.num);
                // The new code comes from the current time cut to int; reRequestError passes it
                // back in, and onResponse matches on it to drop the entry.
                bean.setCode((int) System.currentTimeMillis());
                list.add(bean);
                String json = GsonHolder.getGson().toJson(list);
                PrefsHolder.getPrefs().edit().putString("error_key", json).apply();
            }
            return;
        }
        // The same code is passed on, so a cached event keeps its link to its stored entry through
        // every retry.
        thread.manager.postEvent(thread.eventType, thread.num, thread.code, thread.retries + 1);
    }

    @Override
    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        if (response != null && response.isSuccessful()) {
            int code = thread.code;
            // -1 marks a fresh event from startRequest, which has no stored entry to remove.
            if (code != -1) {
                // 成功后从失败缓存中移除
                List<RequestBean> list = ErrorRecordLoader.loadErrorRequests();
                Iterator<RequestBean> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getCode() == code) {
                        // Every entry with this code is removed, and the list is saved again after
                        // each removal.
                        iterator.remove();
                        String json = GsonHolder.getGson().toJson(list);
                        PrefsHolder.getPrefs().edit().putString("error_key", json).apply();
                    }
                }
            }
        } else {
            // Replies that are not successful go through the same retry and caching path as
            // network failures.
            onFailure(call, new IOException("unsuccessful response"));
        }
    }
}
