package com.gl.reonlinegame.statistics;

import com.gl.reonlinegame.GLConfigure;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    public static volatile StatisticsApi api;

    /**
     * Built once on first use; isDebug is read only then, so changing it later does not switch the
     * base URL. The system property statistics.debugUrl points the debug URL at another server.
     */
    public static StatisticsApi getApi() {

        if (api == null) {
            synchronized (ApiClient.class) {
                if (api == null) {
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(GLConfigure.isDebug ? System.getProperty("statistics.debugUrl", "http://192.168.2.190:8102") : "https://stats.example")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    api = retrofit.create(StatisticsApi.class);
                }
            }
        }
        return api;
    }
}
