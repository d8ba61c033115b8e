/*
 * STAND-IN for the reader SDK's FeatureSet: the values the reader stand-in answered on connect.
 */
package com.impinj.octane;

import java.util.Properties;

public class FeatureSet {

    private final Properties values;

    FeatureSet(Properties values) {
        this.values = values;
    }

    private boolean flag(String name) {
        return Boolean.parseBoolean(values.getProperty(name));
    }

    public String getSerialNumber() {
        return values.getProperty("serialNumber");
    }

    public long getAntennaCount() {
        return Long.parseLong(values.getProperty("antennaCount", "0"));
    }

    public int getModelNumber() {
        return Integer.parseInt(values.getProperty("modelNumber", "0"));
    }

    public String getModelName() {
        return values.getProperty("modelName");
    }

    public int getGpiCount() {
        return Integer.parseInt(values.getProperty("gpiCount", "0"));
    }

    public int getGpoCount() {
        return Integer.parseInt(values.getProperty("gpoCount", "0"));
    }

    public String getFirmwareVersion() {
        return values.getProperty("firmwareVersion");
    }

    public boolean isFastIdAvailable() {
        return flag("fastIdAvailable");
    }

    public boolean isFilteringAvailable() {
        return flag("filteringAvailable");
    }

    public boolean isGpiDebounceAvailable() {
        return flag("gpiDebounceAvailable");
    }

    public boolean isHoppingRegion() {
        return flag("hoppingRegion");
    }

    public boolean isImpinjRssiReportingAvailable() {
        return flag("rssiReportingAvailable");
    }

    public boolean isLinkMonitorAvailable() {
        return flag("linkMonitorAvailable");
    }

    public boolean isMultiwordBlockWriteAvailable() {
        return flag("multiwordBlockWriteAvailable");
    }

    public boolean isPhaseAngleReportingAvailable() {
        return flag("phaseAngleReportingAvailable");
    }

    public boolean isTagAccessAvailable() {
        return flag("tagAccessAvailable");
    }
}
