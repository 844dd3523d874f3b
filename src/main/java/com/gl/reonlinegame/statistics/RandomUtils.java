package com.gl.reonlinegame.statistics;

import java.security.SecureRandom;

public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns a number from 0 up to, but not including, bound.
     */
    public static int nextInt(int bound) {
        return RANDOM.nextInt(bound);
    }
}
