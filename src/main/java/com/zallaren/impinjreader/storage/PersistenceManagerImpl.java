/*
 * Runs the store's SQL on one HSQLDB file database under LogEncryptor's data directory, opened on
 * first use with the driver ImpinjConnectorConstants names. Query results are copied into a
 * detached row set, so the statement is closed before the caller reads them. Failures are logged
 * and reported as false or null.
 */
package com.zallaren.impinjreader.storage;

import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.persistence.PersistenceManager;
import com.zallaren.impinjreader.utils.ImpinjConnectorConstants;
import com.zallaren.impinjreader.utils.LogEncryptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class PersistenceManagerImpl implements PersistenceManager {

    /**
     * The one connection shared by all calls. getConnection reopens it when it is null or closed,
     * and every public method is synchronized on this object, so statements never run on it at the
     * same time.
     */
    private Connection connection;

    public static String getDatabaseUrl() {
        // The data directory string is joined directly to "db/impinjreader", so it must end with a
        // separator, as getLogFile also expects.
        return "jdbc:hsqldb:file:" + LogEncryptor.getDataDirectory() + "db/impinjreader";
    }

    private synchronized Connection getConnection() throws Exception {
        if (connection == null || connection.isClosed()) {
            // Loads the driver class named in the constants before DriverManager is asked for an
            // HSQLDB connection.
            Class.forName(ImpinjConnectorConstants.HSQLDB_DRIVER_CLASS);
            connection = DriverManager.getConnection(getDatabaseUrl(), "SA", "");
        }
        return connection;
    }

    @Override
    public synchronized boolean execute(String query) {
        try (Statement statement = getConnection().createStatement()) {
            // True means only that the statement ran without an exception. The boolean from
            // statement.execute, which tells whether a result set came back, is ignored.
            statement.execute(query);
            return true;
        } catch (Exception ex) {
            AppLogger.logError("Error in execute " + query, ex);
        }
        return false;
    }

    @Override
    public synchronized ResultSet executeQuery(String query, Object[] parameters) {
        try (PreparedStatement statement = prepare(query, parameters);
             ResultSet resultSet = statement.executeQuery()) {
            // The rows are copied while the statement is still open. Try-with-resources then
            // closes the statement and the live result set, and the caller reads the copy.
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(resultSet);
            return rows;
        } catch (Exception ex) {
            AppLogger.logError("Error in executeQuery " + query, ex);
        }
        return null;
    }

    @Override
    public synchronized boolean executeUpdate(String query, Object[] parameters) {
        try (PreparedStatement statement = prepare(query, parameters)) {
            // Any positive row count counts as success. An UPDATE or DELETE that matches no row
            // returns false without logging anything.
            return statement.executeUpdate() > 0;
        } catch (Exception ex) {
            AppLogger.logError("Error in executeUpdate " + query, ex);
        }
        return false;
    }

    private PreparedStatement prepare(String query, Object[] parameters) throws Exception {
        PreparedStatement statement = getConnection().prepareStatement(query);
        try {
            // JDBC placeholders count from 1, so parameters[0] binds the first ?.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
        } catch (SQLException ex) {
            // If binding fails, the statement is closed here, because the caller's
            // try-with-resources never receives it.
            statement.close();
            throw ex;
        }
        return statement;
    }
}
