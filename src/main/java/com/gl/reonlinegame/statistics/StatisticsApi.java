/*
 * Retrofit interface for the two statistics endpoints; both post a form field reqBody carrying the
 * encrypted payload, with per-request headers passed as a map.
 */
package com.gl.reonlinegame.statistics;

import com.gl.reonlinegame.statistics.http.response.BaseResponse;
import com.gl.reonlinegame.statistics.http.response.TaskTokenResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface StatisticsApi {

    /**
     * Returns a TaskTokenResponse, while the event call gets the plain BaseResponse.
     */
    @FormUrlEncoded
    @POST("/cash/task/v2/getTaskToken")
    Call<TaskTokenResponse> getTaskToken(@Field("reqBody") String body, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("/cash/event/v2/callback")
    Call<BaseResponse> postEvent(@Field("reqBody") String body, @HeaderMap Map<String, String> headers);

}
