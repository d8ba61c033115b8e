/*
 * Creates the store's tables and indexes through the device repository that Application holds.
 * Tables that already exist are left as they are; the repository logs the failed CREATE.
 */
package com.zallaren.impinjreader.storage;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.database.DeviceStore;
import com.zallaren.impinjreader.persistence.DatabaseManager;

public class DatabaseManagerImpl implements DatabaseManager {

    @Override
    public void initializeDatabase() {
        DeviceStore store = Application.getDeviceRepository();
        store.createThingsTable();
        store.createGatewayDetailsTable();
        store.createDeviceCredentialsTable();
        store.createIndexes();
    }
}
