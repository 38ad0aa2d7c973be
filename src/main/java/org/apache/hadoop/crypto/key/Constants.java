/*
 * Holds the media type used when requests send a UTF-8 JSON body.
 */
package org.apache.hadoop.crypto.key;

import okhttp3.MediaType;

/**
 * HttpUtils使用的常量
 */
public final class Constants {

    /**
     * json请求体的MediaType
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private Constants() {
        // nothing
    }
}
