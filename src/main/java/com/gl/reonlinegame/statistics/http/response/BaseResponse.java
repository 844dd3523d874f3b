package com.gl.reonlinegame.statistics.http.response;

/**
 * Reply of the statistics server; an event post needs nothing from it beyond HTTP success.
 */
public class BaseResponse {
}
