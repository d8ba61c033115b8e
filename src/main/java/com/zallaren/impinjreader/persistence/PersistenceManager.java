/*
 * Runs SQL text against the connector's database. Parameters bind to the ? placeholders in order.
 */
package com.zallaren.impinjreader.persistence;

import java.sql.ResultSet;

public interface PersistenceManager {
    boolean execute(String query);
    ResultSet executeQuery(String query, Object[] parameters);
    boolean executeUpdate(String query, Object[] parameters);
}
