/*
 * Stand-in for the maker's secure random library, which can't be had here: getInstance hands on
 * to java.security.SecureRandom.
 */
package com.huawei.us.common.random;

import java.security.SecureRandom;

public final class UsSecureRandom {

    private UsSecureRandom() {
        // nothing
    }

    /**
     * @return a new SecureRandom
     */
    public static SecureRandom getInstance() {
        return new SecureRandom();
    }
}
