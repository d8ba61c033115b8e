/*
 * STAND-IN for the reader SDK's Status: the values the reader stand-in answered on connect.
 */
package com.impinj.octane;

import java.util.Properties;

public class Status {

    private final Properties values;

    Status(Properties values) {
        this.values = values;
    }

    public short getTemperatureCelsius() {
        return Short.parseShort(values.getProperty("temperature", "0"));
    }

    public Boolean getIsConnected() {
        return Boolean.valueOf(values.getProperty("connected"));
    }

    public Boolean getIsSingulating() {
        return Boolean.valueOf(values.getProperty("singulating"));
    }
}
