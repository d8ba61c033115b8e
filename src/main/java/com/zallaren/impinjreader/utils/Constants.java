/*
 * Holds the keys of the connector's hidden settings. The encoded values are not part of this
 * source: each getter returns an empty key, which ReaderApiUtils.decode leaves empty.
 */
package com.zallaren.impinjreader.utils;

public class Constants {

    public static String getSettingKey() {
        return "";
    }

    public static String getOtherSettingKey() {
        return "";
    }
}
