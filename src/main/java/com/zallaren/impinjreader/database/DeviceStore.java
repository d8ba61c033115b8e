/*
 * Declares the storage operations for reader devices, per-customer gateway passwords and per-IP
 * device passwords. The table-creation methods come first, followed by lookups, adds, updates and
 * deletes.
 */
package com.zallaren.impinjreader.database;

public interface DeviceStore {
    void createThingsTable();
    void createGatewayDetailsTable();
    void createDeviceCredentialsTable();
    void loadDevice(String thingId, String customerId);
    boolean isDeviceExist(String thingId, String customerId);
    boolean isCustomerExist(String customerId);
    boolean updateDeviceName(String thingId, String customerId, String deviceName);
    boolean updateDevicePassword(String thingId, String customerId, String password);
    boolean updateGatewayPassword(String customerId, String gatewayPassword);
    String getDeviceName(String thingId, String customerId);
    String getGatewayPassword(String customerId);
    void addDevice(String thingId, String customerId, String deviceName, String data, String password);
    void addCustomerDetails(String customerId, String password);
    void createIndexes();
    boolean deleteDevice(String thingId, String customerId);
    /**
     * Unlike the thing-level methods, the credential methods take only a device IP, with no thing
     * or customer id.
     */
    String getDevicePassword(String  ip);
    void addDeviceCredentials(String deviceIP, String password);
    boolean isDeviceCredentialExist(String deviceIP);
    boolean updateDeviceCredentialPassword(String deviceIP, String password);
    boolean deleteDeviceCredentials(String deviceIp);
}
