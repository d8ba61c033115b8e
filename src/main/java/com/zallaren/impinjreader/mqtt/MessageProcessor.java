/*
 * Routes incoming MQTT JSON messages for an RFID reader "thing" to a handler chosen by the
 * message's subTopic. Five of the seven handlers (update, propertyJob, actionJob, DeleteDevice and
 * nameChange) publish a response through MqttConnector.publish for the same thingId and
 * customerId. The handlers share static state: Application.readerThings holds a cached ReaderInfo
 * and Application.hostNames holds a reader host, both keyed by
 * ReaderApiUtils.buildCombinedId(thingId, customerId), and the device repository stores passwords.
 * Each handler catches and logs its own exceptions, so a bad message never reaches the caller.
 */
package com.zallaren.impinjreader.mqtt;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.model.ReaderInfo;
import com.zallaren.impinjreader.utils.ReaderApiUtils;
import com.zallaren.impinjreader.utils.ReaderConnector;
import com.impinj.octane.ImpinjReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds only static members and has no per-instance state; callers invoke processMessage directly
 * on the class.
 */
public class MessageProcessor {
    /**
     * Thing ids whose update, propertyJob and actionJob messages are refused; this class only
     * reads the set, and it is keyed by the bare thingId rather than the combined id, so the gate
     * applies whatever the customerId.
     */
    public static Set<String> upgradingThingIds = new HashSet<>();
    /**
     * Epoch milliseconds of the last non-compliance update per combined id; written only by
     * updateProperties here.
     */
    public static HashMap<String, Long> lastUpdateTimes = new HashMap<>();

    /**
     * The message is validated before parsing, and getString and getJSONObject throw when subTopic
     * or data is absent; the catch below logs those throws and drops the message.
     */
    public static void processMessage(String message, String thingId, String customerId, boolean isDynamic) {
        try {
            if (ReaderApiUtils.validateMessage(message)) {
                JSONObject messageJson = new JSONObject(message);
                String subTopic = messageJson.getString("subTopic");
                JSONObject data = messageJson.getJSONObject("data");

                // Matching is exact and case-sensitive, and an unknown subTopic is ignored without
                // a log. Only the first three cases are blocked during a firmware upgrade;
                // deletion, password, registration and name messages are always handled.
                switch (subTopic) {
                    case "update":
                        if (!upgradingThingIds.contains(thingId)) { // Check if thingId is currently being upgraded
                            updateProperties(data, thingId, customerId, isDynamic);
                        } else {
                            AppLogger.logInfo("update job is not being process because of firmware upgrade is being process");
                        }

                        break;
                    case "propertyJob":
                        if (!upgradingThingIds.contains(thingId)) { // Check if thingId is currently being upgraded
                            processPropertyJob(data, thingId, customerId, isDynamic, message);
                        } else {
                            AppLogger.logInfo("propertyJob job is not being process because of firmware upgrade is being process");
                        }

                        break;
                    case "actionJob":
                        if (!upgradingThingIds.contains(thingId)) { // Check if thingId is currently being upgraded
                            processActionJob(data, thingId, customerId, isDynamic);
                        } else {
                            AppLogger.logInfo("actionJob job is not being process because of firmware upgrade is being process");
                        }
                        break;
                    case "DeleteDevice":
                        processDeleteDevice(data, customerId);
                        break;
                    case "secretPassword":
                        processSecretPassword(data, thingId, customerId);
                        break;
                    case "registrationFailed":
                        processRegistrationFailed(data, thingId, customerId);
                        break;
                        case "nameChange":
                        changeThingName(data, thingId, customerId);
                        break;
                    default:
                        break;
                }
            } else {
                AppLogger.logInfo("Invalid message");
            }
        } catch (Exception e) {
            AppLogger.logError("Exception in processMessage", e);
        }
    }

    /**
     * Refreshes the cached ReaderInfo from the live reader unless the job is a compliance update,
     * then publishes an updateResponse holding a property snapshot, with isSuccess false and empty
     * properties if anything fails.
     */
    private static void updateProperties(JSONObject data, String thingId, String customerId, boolean isNeedNewInfo) {
        // Defaults to empty so the contains check below works when the job has no jobDetails key.
        String jobDetails = "";
        boolean isSuccess = false;
        boolean isComplianceUpdater = false;
        final JSONObject payload = new JSONObject();
        final JSONObject propertiesValue = new JSONObject();
        ReaderInfo model = null;
        try {
            if (data.has("jobDetails")) {
                jobDetails = data.getString("jobDetails");
            }
            // Substring match, so any jobDetails containing COMPLIANCE_UPDATE skips the reader
            // query and reports the cached data as it stands.
            if (jobDetails.contains("COMPLIANCE_UPDATE")) {
                isComplianceUpdater = true;
            }

            AppLogger.logInfo("Processing Update");
            model = Application.readerThings.get(ReaderApiUtils.buildCombinedId(thingId, customerId));

            String host = Application.hostNames.get(ReaderApiUtils.buildCombinedId(thingId, customerId));
            // Asks the reader's REST API which RFID interface is active, with the looked-up host
            // substituted into the URL template.
            String interfaceType = ReaderApiUtils.getInterfaceType("https://*HOSTNAME*/api/v1/system/rfid/interface".replace("*HOSTNAME*", host), host);
            // Maps the raw value to the labels the rest of the code compares against: "llrp" in
            // any case becomes "LLRP Interface", any other non-empty value becomes "IoT Device
            // Interface", and an empty value is left unchanged.
            if (!ReaderApiUtils.isEmptyValue(interfaceType))
                interfaceType = interfaceType.equalsIgnoreCase("llrp") ? "LLRP Interface" : "IoT Device Interface";

            if (!isComplianceUpdater) {

                // When the live interface differs from the cached one, only the connection cache
                // is reset here; this branch does not itself write a new model to readerThings.
                if (!interfaceType.equalsIgnoreCase(model.getInterfaceType())) {
                    AppLogger.logInfo("Interface has been changed to " + interfaceType + " , sending device info");
                    if (interfaceType.equals("LLRP Interface")) {
                        // The LLRP connection is opened only long enough to seed the connection
                        // cache, then closed; the IoT branch stores a null reader instead.
                        ImpinjReader reader = ReaderConnector.connectReader(host);
                        if (reader != null && reader.isConnected()) {
                            ReaderConnector.addThingToConnectionCache(thingId, customerId, reader);
                            reader.disconnect();
                        }
                    } else if (interfaceType.equals("IoT Device Interface")) {
                        ReaderConnector.addThingToConnectionCache(thingId, customerId, null);
                    }

                } else {
                    // Interface unchanged: the model is refreshed over LLRP or REST. If the LLRP
                    // connection fails, the same model object is written back unchanged.
                    if (interfaceType.equals("LLRP Interface")) {
                        ImpinjReader reader = ReaderConnector.connectReader(host);
                        if (reader != null && reader.isConnected()) {
                            model = ReaderConnector.loadReaderData(model, reader);
                            reader.disconnect();
                        }
                    } else if (interfaceType.equals("IoT Device Interface")) {
                        model = ReaderConnector.loadReaderRestData(model);

                    }

                    Application.readerThings.put(ReaderApiUtils.buildCombinedId(thingId, customerId), model);
                }

                // Recorded for both branches above, including the interface-changed branch that
                // loads no new data.
                lastUpdateTimes.put(ReaderApiUtils.buildCombinedId(thingId, customerId), System.currentTimeMillis());

                AppLogger.logInfo("update job with new data");
            } else {
                AppLogger.logInfo("update job with old data");
            }
            // Re-read from the map so the published values are whatever is cached now, rather than
            // the local variable from the branch above.
            model = Application.readerThings.get(ReaderApiUtils.buildCombinedId(thingId, customerId));
            // Chosen from the cached model's interface type, not the value just read from the
            // reader, so a cache that was not refreshed decides which fields are sent.
            Boolean isLLRP = model != null && model.getInterfaceType().equalsIgnoreCase("LLRP Interface");

            // A missing model or empty thingId skips the snapshot and leaves isSuccess false, so
            // the response still goes out but reports failure.
            if (model != null && !ReaderApiUtils.isEmptyValue(thingId) && Application.readerThings.containsKey(ReaderApiUtils.buildCombinedId(thingId, customerId))) {
                // Firmware Version is added only when non-empty, while each other common field is
                // put whatever its value.
                if (!ReaderApiUtils.isEmptyValue(model.getFirmwareVersion()))
                    propertiesValue.put("Firmware Version", model.getFirmwareVersion());
                propertiesValue.put("Antenna Hub status", model.getAntennaHubStatus());
                propertiesValue.put("Interface", model.getInterfaceType());
                propertiesValue.put("System Time", model.getDeviceTime());
                propertiesValue.put("Device upTime", model.getDeviceUpTime());
                propertiesValue.put("Power Source", model.getPowerSource());
                propertiesValue.put("Allocated power(milliwatts)", model.getPowerAllocated());
                propertiesValue.put("MAC Address", model.getMacAddress());
                propertiesValue.put("IP Address", model.getIpAddress());

                // Unlike System Time, which comes from the reader model, this value comes from
                // ReaderApiUtils.getDeviceTime().
                propertiesValue.put("DeviceDateTime", ReaderApiUtils.getDeviceTime());
                // Reader capability and hardware counts are reported only for readers cached as
                // LLRP.
                if (isLLRP) {
                    propertiesValue.put("Antenna Count", model.getAntennaCount());
                    propertiesValue.put("Reader Connected", model.getReaderConnected());
                    propertiesValue.put("Reader Singulating", model.getReaderSingulating());
                    propertiesValue.put("Temperature (celsius)", model.getTemperature());
                    propertiesValue.put("GPI Count", model.getGpiCount());
                    propertiesValue.put("GPO Count", model.getGpoCount());

                    propertiesValue.put("FastId Available", model.isFastIdAvailable());
                    propertiesValue.put("Filtering Available", model.getFilteringAvailable());
                    propertiesValue.put("GPI Debounce Available", model.getGpiDebounceAvailable());
                    propertiesValue.put("Hopping Region", model.getHoppingRegion());
                    propertiesValue.put("Impinj RSSI Reporting Available", model.getImpinjRssiReportingAvailable());
                    propertiesValue.put("Link Monitor Available", model.getLinkMonitorAvailable());
                    propertiesValue.put("Multiword Block Write Available", model.getMultiwordBlockWriteAvailable());
                    propertiesValue.put("Phase Angle Reporting Available", model.getPhaseAngleReportingAvailable());
                    propertiesValue.put("Tag Access Available", model.getTagAccessAvailable());
                }

                isSuccess = true;
            } else {
                AppLogger.logError("no things in available with thingID " + thingId);
            }
        } catch (Exception e) {
            AppLogger.logError("Exception in updateProperties", e);
        }
        // A separate try so a response is published even when building the snapshot threw. The
        // flags are copied to final locals because the anonymous JSONObject initializer below can
        // capture only effectively final variables, and isSuccess and jobDetails are reassigned
        // above.
        try {
            boolean success = isSuccess;
            String jobDetail = jobDetails;
            payload.put("subTopic", "updateResponse");

            payload.put("data", new JSONObject() {{
                put("thingId", thingId);
                put("properties", propertiesValue);
                put("isSuccess", success);
                put("jobDetails", jobDetail);
            }});

            MqttConnector.publish(thingId, payload.toString(), customerId);
        } catch (Exception e) {
            AppLogger.logError("Exception in publishing updateProperties", e);
        }
    }

    /**
     * Applies each recognised property in propertyPayload to the reader and echoes the job data
     * back with an isSuccess flag.
     */
    private static void processPropertyJob(JSONObject data, String thingId, String customerId, boolean isDynamic, String message) {
        // Starts true, so a job without propertyPayload, or with only unrecognised keys, is
        // reported as successful with nothing changed.
        boolean result = true;

        try {

            AppLogger.logInfo("Processing Property Job " + data.toString());
            if (data.has("propertyPayload")) {
                JSONObject propertyPayload = data.getJSONObject("propertyPayload");

                Pattern antennaPattern = Pattern.compile("^antenna(\\d+)$");


                // Key order comes from the JSONObject, which matters because the first failure
                // stops later properties from being applied.
                Iterator<String> iterator = propertyPayload.keys();
                while (iterator.hasNext()) {
                    String propertyName = iterator.next();
                    antennaPattern.matcher(propertyName);
                    Object propertyValue = propertyPayload.get(propertyName);
                    // An empty value marks the whole job failed; the loop keeps running but
                    // applies nothing further.
                    if (ReaderApiUtils.isEmptyValue(propertyValue.toString())) {
                        result = false;
                        continue;
                    }
                    // The "result &&" guard skips the rest once any step fails. For example, if
                    // the Hostname update returns false, a later Antenna Hub status key is not
                    // applied. Keys are compared case-insensitively with normalizePropertyName's
                    // output.
                    if (result && propertyName.equalsIgnoreCase(ReaderApiUtils.normalizePropertyName("Antenna Hub status"))) {
                        // Boolean.valueOf yields true only for the text "true" in any case; any
                        // other value turns the hub off.
                        Boolean antennaHubStatus = Boolean.valueOf(propertyValue.toString());

                        // The target host comes from hostNames by combined id, so this job acts on
                        // whichever host is registered for the thing.
                        result = ReaderApiUtils.updateAntennaHubStatus(antennaHubStatus, Application.hostNames.get(ReaderApiUtils.buildCombinedId(thingId, customerId)));

                    } else if (result && propertyName.equalsIgnoreCase(ReaderApiUtils.normalizePropertyName("Hostname"))) {
                        result = ReaderApiUtils.updateHostName(propertyValue.toString(), Application.hostNames.get(ReaderApiUtils.buildCombinedId(thingId, customerId)));

                    }


                }

            }
        } catch (Exception e) {
            AppLogger.logError("Exception in processPropertyJob", e);
            // A thrown exception always reports failure, even if earlier properties were already
            // applied.
            result = false;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("subTopic", "propertyJobResponse");
            // The incoming data object is modified and sent back, so the response carries every
            // original job field plus isSuccess.
            data.put("isSuccess", result);
            payload.put("data", data);
            MqttConnector.publish(thingId, payload.toString(), customerId);
        } catch (Exception e) {
            AppLogger.logError("Exception in publishing processPropertyJob", e);
        }


    }

    /**
     * Runs one named action (reboot, certificate install or firmware upload) against the thing's
     * host and publishes an actionJobResponse echoing the job data with isSuccess.
     */
    public static void processActionJob(JSONObject data, String thingId, String customerId, boolean isDynamic) {
        try {
            AppLogger.logInfo("Processing Action Job: " + data.toString());
            // Stays false for an unknown action name, so unsupported actions are reported as
            // failed.
            boolean result = false;
            try {
                // A missing actionPayload, actionName or inputs throws here; the inner catch logs
                // it and the response is still published with isSuccess false.
                JSONObject actionPayload = data.getJSONObject("actionPayload");
                String actionName = actionPayload.getString("actionName");
                JSONObject inputs = actionPayload.getJSONObject("inputs");

                String hostName = Application.hostNames.get(ReaderApiUtils.buildCombinedId(thingId, customerId));

                // The action checks are independent ifs compared case-insensitively against
                // normalised labels, so at most one matches a given name.
                if (actionName.equalsIgnoreCase(ReaderApiUtils.normalizePropertyName("Reboot"))) {
                    result = ReaderApiUtils.rebootReader("https://*HOSTNAME*/api/v1/system/reboot".replace("*HOSTNAME*", hostName), hostName);

                }

                // Without a non-empty Url input the certificate action reports failure, because
                // result keeps its false default.
                if (actionName.equalsIgnoreCase(ReaderApiUtils.normalizePropertyName("Install Certificate"))) {
                    if (inputs.has("Url")) {
                        String url = inputs.getString("Url");
                        if (!ReaderApiUtils.isEmptyValue(url))
                            result = ReaderApiUtils.uploadCertificate("https://*HOSTNAME*/api/v1/system/certificates/cap/certs".replace("*HOSTNAME*", hostName), url, hostName);
                    }

                }

                if (actionName.equalsIgnoreCase(ReaderApiUtils.normalizePropertyName("Firmware Update"))) {
                    // Firmware Update starts as success, so a missing or empty Url reports success
                    // without uploading anything.
                    result = true;
                    if (inputs.has("Url")) {
                        String url = inputs.getString("Url");
                        if (!ReaderApiUtils.isEmptyValue(url))
                            result = ReaderApiUtils.uploadFirmware("https://*HOSTNAME*/api/v1/system/image/upgrade".replace("*HOSTNAME*", hostName), url, hostName);
                    }

                }

            } catch (Exception e) {
                AppLogger.logError("Exception in processActionJob", e);
            }
            // Runs after the inner catch, so a response is published even when parsing the action
            // failed.
            JSONObject payload = new JSONObject();
            payload.put("subTopic", "actionJobResponse");
            data.put("isSuccess", result);
            payload.put("data", data);
            MqttConnector.publish(thingId, payload.toString(), customerId);
        } catch (Exception e) {
            AppLogger.logError("Exception in publishing processActionJob", e);
        }
    }

    /**
     * The thingId to delete comes from the message data, not the thing the message arrived for.
     * The order is repository delete, response publish, cache removal, then the deleted mark, so a
     * failing repository delete stops everything after it.
     */
    private static void processDeleteDevice(JSONObject data, String customerId) {

        try {
            AppLogger.logInfo("Processing device deletion " + data.toString());
            // A missing or empty thingId ends the call silently, with no response published.
            if (!(data.has("thingId") && !ReaderApiUtils.isEmptyValue(data.getString("thingId"))))
                return;
            String thingId = data.getString("thingId");
            JSONObject payload = new JSONObject();
            payload.put("subTopic", "DeleteDeviceResponse");

            JSONObject responseData = new JSONObject();
            responseData.put("thingId", thingId);
            responseData.put("customerId", customerId);
            payload.put("data", responseData);

            Application.getDeviceRepository().deleteDevice(thingId, customerId);
            MqttConnector.publish(thingId, payload.toString(), customerId);
            ReaderApiUtils.removeThingFromCache(ReaderApiUtils.buildCombinedId(thingId, customerId));
            ReaderApiUtils.markDeviceDeleted(thingId);
        } catch (Exception e) {
            AppLogger.logError("Exception in processDeleteDevice", e);
        }

    }

    /**
     * Logs the reason and drops the thing's host entry, so later host lookups for this combined id
     * find nothing. Data must hold a thingId key, but the removal uses the thingId parameter.
     */
    private static void processRegistrationFailed(JSONObject data, String thingId, String customerId) {
        try {
            if (!(data.has("thingId") && data.has("reason") && !ReaderApiUtils.isEmptyValue(data.getString("reason"))))
                return;
            AppLogger.logWarn("Registration failed " + data.getString("reason"));
            Application.hostNames.remove(ReaderApiUtils.buildCombinedId(thingId, customerId));
        } catch (Exception e) {
            AppLogger.logError("Exception in processRegistrationFailed", e);
        }

    }

    /**
     * Stores the trimmed password in the device repository, inserting a new row or updating only
     * the password of an existing one; no MQTT response is sent.
     */
    private static void processSecretPassword(JSONObject data, String thingId, String customerId) {
        try {
            if (!(data.has("thingId") && data.has("secretPassword") && !ReaderApiUtils.isEmptyValue(data.getString("secretPassword"))))
                return;

            AppLogger.logInfo("secret password received for : " + thingId);

            String hiddenPass = data.getString("secretPassword").trim();
            // if no value in the DB, make a new entry
            if (!Application.getDeviceRepository().isDeviceExist(thingId,customerId)) {
                Application.getDeviceRepository().addDevice(thingId, customerId, null, null, hiddenPass);
            } else {
                // if there is a value, update only the password
                Application.getDeviceRepository().updateDevicePassword(thingId, customerId, hiddenPass);
            }
        } catch (Exception e) {
            AppLogger.logError("Exception in processSecretPassword", e);
        }
    }


  /**
   * Renames the cached ReaderInfo only; the repository is not touched. A nameChangeResponse is
   * published only when a model is cached for the thing, so a missing model, name or payload gets
   * no reply.
   */
  private static void changeThingName(JSONObject data, String thingId, String customerId) {
        try {
            if (data.has("thingId") && data.has("nameChangeJobPayload")) {
                JSONObject nameChangePayload = data.getJSONObject("nameChangeJobPayload");
                if (nameChangePayload.has("deviceName") && !ReaderApiUtils.isEmptyValue(nameChangePayload.getString("deviceName"))) {
                    String deviceName = nameChangePayload.getString("deviceName").trim();
                    ReaderInfo model = Application.readerThings.get(ReaderApiUtils.buildCombinedId(thingId, customerId));
                    if (model != null) {
                        model.setDeviceName(deviceName);
                        Application.readerThings.put(ReaderApiUtils.buildCombinedId(thingId, customerId), model);
                        AppLogger.logInfo("Device Name changed to " + deviceName + " for :" + thingId);
                        // The job data is echoed back with isSuccess added; a failure never sends
                        // isSuccess false, because the failure paths publish nothing.
                        data.put("isSuccess", true);

                        JSONObject payload = new JSONObject();
                        payload.put("subTopic", "nameChangeResponse");
                        payload.put("data", data);
                        MqttConnector.publish(thingId, payload.toString(), customerId);

                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Exception in changeThingName", e);
        }
    }

}
