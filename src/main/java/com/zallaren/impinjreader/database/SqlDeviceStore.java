/*
 * Persists reader devices, per-customer gateway passwords and per-IP device passwords in three SQL
 * tables. Each statement is built with QueryBuilder and run through the persistence manager
 * obtained from Application. Every method but the empty createIndexes wraps its work in a try
 * block that logs failures through AppLogger and returns false, "" or nothing instead of throwing.
 * The create methods must run before the others so the tables exist. The add methods check for an
 * existing row first, so repeated adds are skipped. Placeholder order in each query decides the
 * order of the parameters array.
 */
package com.zallaren.impinjreader.database;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.utils.ReaderApiUtils;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own, since all data lives in the database. Only the three create methods
 * are synchronized, so table creation calls on one instance do not overlap.
 */
public class SqlDeviceStore implements DeviceStore {

    @Override
    public synchronized void createThingsTable() {
        try {
            // LinkedHashMap keeps insertion order, so the columns appear in the table in this
            // order.
            Map<String, String> columns = new LinkedHashMap<>();
            columns.put("thingID", "VARCHAR(100)");
            columns.put("secretPassword", "VARCHAR(100)");
            columns.put("deviceName", "VARCHAR(128)");
            columns.put("data", "CLOB");
            columns.put("customerId", "VARCHAR(40)");
        
            // The identity column numbers rows from 1 upward. It is passed separately because
            // buildCreateTableWithIdQuery always places it first.
            String idColumnDef = "id INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)";
            // Uniqueness covers the pair, so one thingID may appear once for each customerId. This
            // query uses IF NOT EXISTS, but the other two create methods use plain CREATE TABLE,
            // and any exception from execute there is only logged.
            List<String> uniqueCols = Arrays.asList("thingID", "customerId");
            String query = QueryBuilder.buildCreateTableWithIdQuery("things_table", columns, idColumnDef, uniqueCols);
            Application.getPersistenceManager().execute(query);
        } catch (Exception ex) {
            AppLogger.logError("Error in createDeviceTable ", ex);
        }
    }

    @Override
    public synchronized void createGatewayDetailsTable() {
        try {
            Map<String, String> columns = new LinkedHashMap<>();
            columns.put("gatewayPassword", "VARCHAR(100)");
            columns.put("customerId", "VARCHAR(40)");
            // The UNIQUE constraint on customerId allows at most one gateway password row per
            // customer. The built text is "CREATE TABLE impinj_reader_gateway_details_table (
            // gatewayPassword VARCHAR(100), customerId VARCHAR(40), UNIQUE (customerId) )".
            List<String> uniqueColumns = Arrays.asList("customerId");
            String query = QueryBuilder.buildCreateTableWithUniqueQuery("impinj_reader_gateway_details_table", columns, uniqueColumns);
            Application.getPersistenceManager().execute(query);
        } catch (Exception ex) {
            AppLogger.logError("Error in createDeviceTable ", ex);
        }
    }

    @Override
    public synchronized void createDeviceCredentialsTable() {
        try {
            Map<String, String> columns = new LinkedHashMap<>();
            columns.put("devicePassword", "VARCHAR(100)");
            columns.put("deviceIp", "VARCHAR(40)");
            // The unique deviceIp constraint and the existence check in addDeviceCredentials both
            // keep at most one password row per IP.
            List<String> uniqueColumns = Arrays.asList("deviceIp");
            String query = QueryBuilder.buildCreateTableWithUniqueQuery("impinj_reader_device_cred_table", columns, uniqueColumns);
            Application.getPersistenceManager().execute(query);
        } catch (Exception ex) {
            AppLogger.logError("Error in createDeviceTable ", ex);
        }
    }

    @Override
    public void loadDevice(String thingID, String customerId) {
        try {
            List<String> fields = Arrays.asList("data");
            List<String> whereClauses = Arrays.asList("customerId = ?", "thingID = ?");

            String query = QueryBuilder.buildSelectQuery(fields, "things_table", whereClauses, "AND");
            // Order matches the where clauses: customerId fills the first placeholder and thingID
            // the second.
            String[] parameters = {customerId, thingID};
            Application.getPersistenceManager().executeQuery(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in getDevice ", ex);
        }
    }

    @Override
    public boolean isDeviceExist(String thingID, String customerId) {
        try {
            List<String> whereClauses = Arrays.asList("customerId = ?", "thingID = ?");
            // Yields "SELECT COUNT(*) AS device FROM things_table WHERE customerId = ? AND thingID
            // = ?". The count is read by column index 1, so the alias plays no part.
            String query = QueryBuilder.buildCountQuery("device", "things_table", whereClauses, "AND");
            String[] parameters = {customerId, thingID};
            ResultSet resultSet = Application.getPersistenceManager().executeQuery(query, parameters);
            // A null ResultSet, an empty result or any exception all count as not existing.
            if (resultSet != null && resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (Exception ex) {
            AppLogger.logError("Error in isDeviceExist ", ex);
        }
        return false;
    }

    @Override
    public boolean isCustomerExist(String customerId) {
        try {
            List<String> whereClauses = Arrays.asList("customerId = ?");
            // An empty operator is harmless because, with a single where clause, String.join never
            // inserts it.
            String query = QueryBuilder.buildCountQuery("customer", "impinj_reader_gateway_details_table", whereClauses, "");
            String[] parameters = {customerId};
            ResultSet resultSet = Application.getPersistenceManager().executeQuery(query, parameters);
            if (resultSet != null && resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (Exception ex) {
            AppLogger.logError("Error in isCustomerExist ", ex);
        }
        return false;
    }

    @Override
    public void addDevice(String thingID, String customerId, String deviceName, String data, String secretPassword) {
        try {
            List<String> fields = Arrays.asList("thingID", "deviceName", "data", "customerId", "secretPassword");
            String query = QueryBuilder.buildInsertQuery(fields, "things_table");
            // Parameter order follows the fields list, not the method's argument order: thingID,
            // deviceName, data, customerId, secretPassword.
            Object[] parameters = {thingID, deviceName, data, customerId, secretPassword};
            // If the (customerId, thingID) pair already exists, the insert is skipped silently and
            // the stored name, data and password stay unchanged. The update methods are the way to
            // change them.
            if(!isDeviceExist(thingID, customerId))
                Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in addDevice ", ex);
        }
    }

    @Override
    public void addCustomerDetails(String customerId, String gatewayPassword) {
        try {
            List<String> fields = Arrays.asList("customerId", "gatewayPassword");
            String query = QueryBuilder.buildInsertQuery(fields, "impinj_reader_gateway_details_table");
            Object[] parameters = {customerId, gatewayPassword};
            // An existing customer keeps its stored gateway password; updateGatewayPassword is
            // what changes it.
            if(!isCustomerExist(customerId))
            Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in addCustomerDetails ", ex);
        }
    }

    @Override
    public void createIndexes() {
    }

    @Override
    public boolean updateDeviceName(String thingID, String customerId, String deviceName) {
        try {
            List<String> updateFields = Arrays.asList("deviceName");
            List<String> whereClauses = Arrays.asList("customerId = ?", "thingID = ?");

            String query = QueryBuilder.buildUpdateQuery("things_table", updateFields, whereClauses, "AND");
            // The SET placeholder comes first in the built UPDATE, so deviceName leads, followed
            // by customerId and thingID in clause order.
            String[] parameters = {deviceName, customerId, thingID};
            // Passes back what executeUpdate reports. Any exception yields false.
            return Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in updateDeviceNameAndDeviceDetails ", ex);
        }
        return false;
    }

    @Override
    public boolean deleteDevice(String thingID, String customerId) {
        try {
            List<String> whereClauses = Arrays.asList("customerId = ?", "thingID = ?");

            // Builds "DELETE FROM things_table WHERE customerId = ? AND thingID = ?". The where
            // list must stay non-empty, because buildDeleteQuery adds no WHERE for an empty list
            // and the statement would then cover every row.
            String query = QueryBuilder.buildDeleteQuery("things_table", whereClauses, "AND");
            String[] parameters = {customerId, thingID};
            return Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in deleteDevice ", ex);
        }
        return false;
    }

    @Override
    public boolean updateDevicePassword(String thingID, String customerId, String secretPassword) {
        try {
            List<String> updateFields = Arrays.asList("secretPassword");
            List<String> whereClauses = Arrays.asList("customerId = ?", "thingID = ?");

            String query = QueryBuilder.buildUpdateQuery("things_table", updateFields, whereClauses, "AND");
            // secretPassword fills the SET placeholder, then customerId and thingID fill the where
            // placeholders.
            String[] parameters = {secretPassword, customerId, thingID};
            return Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in updatePasswordAndDeviceDetails ", ex);
        }
        return false;
    }
    
    @Override
    public boolean updateGatewayPassword(String customerId, String gatewayPassword) {
        try {
            List<String> updateFields = Arrays.asList("gatewayPassword");
            List<String> whereClauses = Arrays.asList("customerId = ?");

            String query = QueryBuilder.buildUpdateQuery("impinj_reader_gateway_details_table", updateFields, whereClauses, "");
            // Matches "UPDATE impinj_reader_gateway_details_table SET gatewayPassword = ? WHERE
            // customerId = ?", with the new password first and the customer id second.
            String[] parameters = {gatewayPassword, customerId};
            return Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in updatePasswordAndDeviceDetails ", ex);
        }
        return false;
    }

    @Override
    public String getDeviceName(String thingID, String customerId) {
        try {
            List<String> fields = Arrays.asList("deviceName");
            List<String> whereClauses = Arrays.asList("customerId = ?", "thingID = ?");

            String query = QueryBuilder.buildSelectQuery(fields, "things_table", whereClauses, "AND");
            String[] parameters = {customerId, thingID};
            ResultSet resultSet = Application.getPersistenceManager().executeQuery(query, parameters);
            // Only the first row is read; the unique (thingID, customerId) constraint allows at
            // most one match.
            if (resultSet != null && resultSet.next()) {
                String name = resultSet.getString(1);
                // A name that ReaderApiUtils.isEmptyValue judges empty collapses to "". Callers
                // therefore see the same value for no row, an empty name and an error.
                return (!ReaderApiUtils.isEmptyValue(name))? name : "";
            }
        } catch (Exception ex) {
            AppLogger.logError("Error in getDeviceName ", ex);
        }
        return "";
    }

    @Override
    public String getGatewayPassword(String customerId) {
        try {
            List<String> fields = Arrays.asList("gatewayPassword");
            List<String> whereClauses = Arrays.asList("customerId = ?");

            String query = QueryBuilder.buildSelectQuery(fields, "impinj_reader_gateway_details_table", whereClauses, "");
            String[] parameters = {customerId};
            ResultSet resultSet = Application.getPersistenceManager().executeQuery(query, parameters);
            if (resultSet != null && resultSet.next()) {
                String name = resultSet.getString(1);
                // As in getDeviceName, "" stands for a missing customer row, an empty password or
                // a failure.
                return (!ReaderApiUtils.isEmptyValue(name))? name : "";
            }
        } catch (Exception ex) {
            AppLogger.logError("Error in getDeviceName ", ex);
        }
        return "";
    }

    @Override
    public String getDevicePassword(String ip) {
        try {
           
            List<String> fields = Arrays.asList("devicePassword");
            List<String> whereClauses = Arrays.asList("deviceIp = ?");

            // Looks up by deviceIp alone; this table holds no customer or thing id.
            String query = QueryBuilder.buildSelectQuery(fields, "impinj_reader_device_cred_table", whereClauses, "");
            String[] parameters = {ip};
            ResultSet resultSet = Application.getPersistenceManager().executeQuery(query, parameters);
        
            if (resultSet != null && resultSet.next()) {
                String name = resultSet.getString(1);
                // Returns "" when no row matches the IP, the stored password is empty, or the
                // query fails.
                return (!ReaderApiUtils.isEmptyValue(name))? name : "";
            }
        } catch (Exception ex) {
            AppLogger.logError("Error in getDeviceName ", ex);
        }
        return "";
    }

    @Override
    public boolean isDeviceCredentialExist(String deviceIP) {
        try {
            List<String> whereClauses = Arrays.asList("deviceIp = ?");
            // Counts the rows for this IP, which the unique constraint keeps at 0 or 1. The alias
            // is unused because the count is read by index.
            String query = QueryBuilder.buildCountQuery("device", "impinj_reader_device_cred_table", whereClauses, "");
            String[] parameters = {deviceIP};
            ResultSet resultSet = Application.getPersistenceManager().executeQuery(query, parameters);
            if (resultSet != null && resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (Exception ex) {
            AppLogger.logError("Error in isCustomerExist ", ex);
        }
        return false;
    }

    @Override
    public boolean updateDeviceCredentialPassword(String deviceIP, String secretPassword) {
        try {
            List<String> updateFields = Arrays.asList("devicePassword");
            List<String> whereClauses = Arrays.asList("deviceIp = ?");

            // "AND" never appears in the output here, because only one where clause is given.
            String query = QueryBuilder.buildUpdateQuery("impinj_reader_device_cred_table", updateFields, whereClauses, "AND");
            // The new password binds to the SET placeholder first, then the IP binds to the where
            // placeholder.
            String[] parameters = {secretPassword, deviceIP};
            return Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in updatePasswordAndDeviceDetails ", ex);
        }
        return false;
    }

    @Override
    public void addDeviceCredentials(String deviceIP, String password) {
        try {
            List<String> fields = Arrays.asList("deviceIp", "devicePassword");
            String query = QueryBuilder.buildInsertQuery(fields, "impinj_reader_device_cred_table");
            Object[] parameters = {deviceIP, password};
            // The insert is skipped when the IP already has a row; updateDeviceCredentialPassword
            // changes an existing password.
            if(!isDeviceCredentialExist(deviceIP))
            Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in addCustomerDetails ", ex);
        }
    }

    @Override
    public boolean deleteDeviceCredentials(String deviceIp) {
        try {
            List<String> whereClauses = Arrays.asList("deviceIp = ?");

            // Removes the row for this IP and returns what executeUpdate reports, or false on an
            // exception.
            String query = QueryBuilder.buildDeleteQuery("impinj_reader_device_cred_table", whereClauses, "AND");
            String[] parameters = {deviceIp};
            return Application.getPersistenceManager().executeUpdate(query, parameters);
        } catch (Exception ex) {
            AppLogger.logError("Error in deleteDevicePassword ", ex);
        }
        return false;
    }
}
