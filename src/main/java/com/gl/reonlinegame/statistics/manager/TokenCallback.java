/*
 * Handles the reply to a token request for one uid. A network failure starts a new request thread
 * with retries one higher until the limit, then clears the manager's requesting flag. A successful
 * reply with a non-empty token stores it in the manager and in preferences under "token_key", the
 * key Builder.init reads. The flag is cleared after any reply, so a reply that is not successful
 * is not retried.
 */
package com.gl.reonlinegame.statistics.manager;

import com.gl.reonlinegame.statistics.http.response.TaskTokenResponse;
import com.gl.reonlinegame.statistics.PrefsHolder;
import com.gl.reonlinegame.utils.LoggerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TokenCallback implements Callback<TaskTokenResponse> {

    public final TokenRequestThread thread;

    public TokenCallback(TokenRequestThread thread) {
        this.thread = thread;
    }

    @Override
    public void onFailure(Call<TaskTokenResponse> call, Throwable t) {

        // Retries start at 0, so up to seven sends happen; each new thread sets requesting true
        // again, keeping other requests out while retrying.
        if (thread.retries <= 5) {
            thread.manager.requestToken(thread.uid, thread.retries + 1);
        } else {
            StatisticsManager.setRequesting(thread.manager, false);
        }

        LoggerUtils.print("StatisticsManager  --> taskToken： " + t.getMessage());
    }

    @Override
    public void onResponse(Call<TaskTokenResponse> call, Response<TaskTokenResponse> response) {
        if (response != null && response.isSuccessful()) {
            LoggerUtils.print("StatisticsManager  --> getTaskToken");
            if (response.body() != null && response.body().getData() != null) {
                String token = response.body().getData().getTaskToken();
                LoggerUtils.print("StatisticsManager  --> getTaskToken getData");

                // An empty or missing token leaves the earlier token as it was.
                if (token != null && !token.isEmpty()) {
                    LoggerUtils.print("StatisticsManager  --> getTaskToken  taskToken received");
                    thread.manager.token = token;
                    LoggerUtils.print("StatisticsManager -> setToken");
                    PrefsHolder.getPrefs().edit().putString("token_key", token).apply();
                }
            }
        } else {
            LoggerUtils.print("StatisticsManager  --> getTaskToken： UnSuccessful ");
        }
        // Cleared for successful and failed replies alike, so a later uid lookup can request
        // again.
        StatisticsManager.setRequesting(thread.manager, false);
    }
}
