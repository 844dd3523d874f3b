/*
 * Holds the token reply; the fields are filled only by deserialization, and getData returns null
 * if the reply lacks data.
 */
package com.gl.reonlinegame.statistics.http.response;

/**
 * Reply to getTaskToken: {"data": {"taskToken": "..."}}.
 */
public class TaskTokenResponse extends BaseResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String taskToken;

        public String getTaskToken() {
            return taskToken;
        }
    }
}
