/*
 * Prepares the connector's database before the store is used.
 */
package com.zallaren.impinjreader.persistence;

public interface DatabaseManager {
    void initializeDatabase();
}
