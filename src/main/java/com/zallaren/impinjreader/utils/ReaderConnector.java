/*
 * Connects to readers through the Octane SDK and fills ReaderInfo models, taking data from a live
 * SDK connection or, when no connection object is given, from the reader's HTTPS REST API.
 * addThingToConnectionCache chooses the path, stores the filled model in Application.readerThings
 * under the combined thing/account id, and publishes it. Both loaders look up the reader's host in
 * Application.hostNames under that same combined id, so the entry should exist before loading. On
 * any failure both loaders return null, and then nothing is cached. The class also derives a
 * 16-character key string from a package name and exposes a setting value decoded once at class
 * load.
 */
package com.zallaren.impinjreader.utils;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.model.ReaderInfo;
import com.impinj.octane.AntennaHubStatus;
import com.impinj.octane.FeatureSet;
import com.impinj.octane.ImpinjReader;
import com.impinj.octane.Status;

public class ReaderConnector {

	public static byte[] keyBytes = {0, 0, 0, 0, 0, 0};

    /**
     * Opens an Octane connection to the given host. If creating or connecting fails, it logs the
     * error and returns null instead of throwing, so callers must null-check the result before
     * using it or passing it on.
     */
    public static ImpinjReader connectReader(String host) {
		try {
			AppLogger.logInfo("connecting reader");
			ImpinjReader reader = new ImpinjReader();
			reader.connect(host);

			return reader;
		} catch (Exception e) {
			AppLogger.logError("Error in getReader ", e);
			return null;
		}
    }

	/**
	 * Builds a ReaderInfo for the thing and account. A non-null reader means the model is filled
	 * through the SDK; a null reader sends it through the REST calls instead. Exceptions are
	 * logged, not thrown.
	 */
	public static void addThingToConnectionCache(String thingId, String accountId, ImpinjReader reader) {
		try {
			ReaderInfo model = new ReaderInfo(thingId);
			model.setCustomerId(accountId);
			if (reader != null) {
				model = loadReaderData(model, reader);
			} else {
				model = loadReaderRestData(model);
			}

			// A null model means loading failed or the SDK reader was not connected. In that case
			// nothing is put or published, and any earlier cache entry under the same combined id
			// stays as it was.
			if (model != null) {
				// Cache the new entry
				Application.readerThings.put(ReaderApiUtils.buildCombinedId(thingId, accountId), model);

				// Publish the data
				ReaderApiUtils.publishThingData(thingId, model);
			}
		} catch (Exception e) {
			AppLogger.logError("Error in addThingInConnectionCache ", e);
		}
	}

    /**
     * Each ReaderApiUtils fetch call fills the same model in place, in this order: model number,
     * firmware, temperature, GPO count, GPI count, system details. Each endpoint URL comes from
     * putting the host name into a template. If hostNames has no entry for the combined id, the
     * chain fails at the latest when the first URL is built, because String.replace rejects a null
     * replacement. The method then returns null.
     */
    public static ReaderInfo loadReaderRestData(ReaderInfo model) {
		try {
			String hostName = Application.hostNames.get(ReaderApiUtils.buildCombinedId(model.getThingId(), model.getCustomerId()));
			ReaderApiUtils.fetchModelNumber(model, hostName);

			String firmwareImageUrl = "https://*HOSTNAME*/api/v1/system/image".replace("*HOSTNAME*", hostName);
			ReaderApiUtils.fetchFirmwareVersion(model, firmwareImageUrl, hostName);

			String temperatureUrl = "https://*HOSTNAME*/api/v1/system/temperature".replace("*HOSTNAME*", hostName);
			ReaderApiUtils.fetchTemperature(model, temperatureUrl, hostName);

			String gpoUrl = "https://*HOSTNAME*/api/v1/device/gpos".replace("*HOSTNAME*", hostName);
			ReaderApiUtils.fetchGpoCount(model, gpoUrl, hostName);

			String gpiUrl = "https://*HOSTNAME*/api/v1/device/gpis".replace("*HOSTNAME*", hostName);
			ReaderApiUtils.fetchGpiCount(model, gpiUrl, hostName);

			ReaderApiUtils.fetchReaderSystemDetails(model, Application.hostNames.get(ReaderApiUtils.buildCombinedId(model.getThingId(), model.getCustomerId())));

			return model;
		} catch (Exception e) {
			AppLogger.logError("Error in getDataFromReaderRestAPI ", e);
			return null;
		}
	}

	/**
	 * Returns null when the reader is not connected or when either query returns null. Otherwise
	 * it copies counts, identity, firmware, temperature, connection state and feature flags from
	 * the SDK results. It then adds system details over REST, using the host stored in hostNames.
	 */
	public static ReaderInfo loadReaderData(ReaderInfo model, ImpinjReader reader) {
		try {
			if (!reader.isConnected()) 
				return null;
			
			FeatureSet featureSet = reader.queryFeatureSet();
			Status status = reader.queryStatus();
			AntennaHubStatus hubStatus = new AntennaHubStatus();

			// The null check runs only after both queries. A query that throws goes straight to
			// the catch block, which also yields null.
			if (featureSet == null || status == null) {
				return null;
			}

			model.setAntennaCount(featureSet.getAntennaCount());
			model.setModelNumber(featureSet.getModelNumber());
			model.setModelName(featureSet.getModelName());
			model.setGpiCount(featureSet.getGpiCount());
			model.setGpoCount(featureSet.getGpoCount());

			model.setFirmwareVersion(featureSet.getFirmwareVersion());
			model.setTemperature(status.getTemperatureCelsius());
			model.setFastIdAvailable(featureSet.isFastIdAvailable());
			model.setReaderConnected(status.getIsConnected());
			model.setReaderSingulating(status.getIsSingulating());

			model.setFilteringAvailable(featureSet.isFilteringAvailable());
			model.setGpiDebounceAvailable(featureSet.isGpiDebounceAvailable());
			model.setHoppingRegion(featureSet.isHoppingRegion());
			model.setImpinjRssiReportingAvailable(featureSet.isImpinjRssiReportingAvailable());
			model.setLinkMonitorAvailable(featureSet.isLinkMonitorAvailable());
			model.setMultiwordBlockWriteAvailable(featureSet.isMultiwordBlockWriteAvailable());
			model.setPhaseAngleReportingAvailable(featureSet.isPhaseAngleReportingAvailable());
			model.setTagAccessAvailable(featureSet.isTagAccessAvailable());

			ReaderApiUtils.fetchReaderSystemDetails(model, Application.hostNames.get(ReaderApiUtils.buildCombinedId(model.getThingId(), model.getCustomerId())));

			return model;
		} catch (Exception e) {
			AppLogger.logError("Error in gteDataFromReader ", e);
			return null;
		}
	}

	/**
	 * Joins the first two dot-separated segments of LogEncryptor's package name, strips every
	 * digit, then doubles the text and cuts it to 16 characters until it is at least 16 long.
	 * Example: "ab.cd" gives "abcd", then "abcdabcd", then "abcdabcdabcdabcd". A joined value
	 * already 16 or longer is returned uncut. A package name with fewer than two segments throws
	 * inside the try, and the method returns null.
	 */
	public static String derivePackageKey() {
		String packageKey = null;
		String className = LogEncryptor.class.getPackage().getName();
	
		try {
			String[] parts = className.split("\\.");
			packageKey = parts[0] + parts[1];
	
			// Remove all digits from the key
			packageKey = packageKey.replaceAll("\\d", "");
	
			// Repeat the string until it is at least 16 characters long
			while (packageKey.length() < 16) {
				StringBuilder sb = new StringBuilder(packageKey);
				sb.append(packageKey); // Append the existing packageKey to itself
				packageKey = sb.substring(0, Math.min(16, sb.length())); // Keep at most 16 characters
			}
		} catch (Exception e) {
			AppLogger.logError(e); // Handle any parsing exceptions
		}
		return packageKey;
	}

	/**
	 * Decoded once during class initialization. The getter below returns this cached value and
	 * never decodes again.
	 */
	private static final String otherSettingValue = ReaderApiUtils.decode(Constants.getOtherSettingKey());

	public static String getOtherSettingValue() {
		return otherSettingValue;
	}
}
