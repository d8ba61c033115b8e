/*
 * Turns a table name, a column map and lists of clauses into SQL text for CREATE TABLE, INSERT,
 * SELECT, COUNT, UPDATE and DELETE statements. INSERT values and UPDATE assignments are written as
 * ? placeholders. Where clauses arrive already written by the caller and are joined with an
 * operator the caller supplies. Names, types and clauses are pasted in verbatim, so they must
 * already be valid SQL fragments. Each builder catches any exception, logs it through AppLogger
 * and returns a string instead of throwing.
 */
package com.zallaren.impinjreader.database;

import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.utils.ReaderApiUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class QueryBuilder {
    
    /**
     * Holds only static builders; the private constructor stops anyone creating instances.
     */
    private QueryBuilder() {}
    // Method to build the CREATE TABLE query with id column
    public static String buildCreateTableWithIdQuery(String tableName, Map<String, String> columns, String idColumnDef, List<String> uniqueColumns) {
        // Text is appended in a fixed order: header, id column, each map entry followed by ", ",
        // then either the UNIQUE clause or the removal of the last comma.
        StringBuilder createQuery = new StringBuilder();
        try {
            createQuery.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" ( ");
            // Add id column
            createQuery.append(idColumnDef).append(", ");
            // Add other columns
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                createQuery.append(entry.getKey()).append(" ").append(entry.getValue()).append(", ");
            }
            // Keeps the trailing ", " from the loop as the separator before UNIQUE. With id
            // definition ID, columns {name VARCHAR(10)} and unique [name], the result is "CREATE
            // TABLE IF NOT EXISTS t ( ID, name VARCHAR(10), UNIQUE ( name))".
            if (uniqueColumns != null && !uniqueColumns.isEmpty()) {
                createQuery.append("UNIQUE ( ").append(String.join(", ", uniqueColumns)).append(")");
            } else {
                // Remove the trailing comma if no unique columns are provided
                int lastComma = createQuery.lastIndexOf(",");
                if (lastComma != -1) {
                    createQuery.deleteCharAt(lastComma);
                }
            }
            createQuery.append(")");
        } catch (Exception ex) {
            AppLogger.logError("Error while creating table query: " + ex);
        }
        return createQuery.toString();
    }


    // Method to build the CREATE TABLE query
    public static String buildCreateTableQuery(String tableName, Map<String, String> columns) {
        String createQuery = "";
        try {
            StringBuilder columnsPart = new StringBuilder();
            // The length check puts ", " only between entries, so {a INT, b CLOB} gives "a INT, b
            // CLOB". Column order follows the map's iteration order.
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                if (columnsPart.length() > 0) {
                    columnsPart.append(", ");
                }
                columnsPart.append(entry.getKey()).append(" ").append(entry.getValue());
            }
        
            // Plain CREATE TABLE without IF NOT EXISTS. An empty map yields "CREATE TABLE t (  )".
            createQuery = "CREATE TABLE " + tableName + " ( " + columnsPart.toString() + " )";
        } catch (Exception ex) {
            AppLogger.logError("Error while creating create table query: " + ex);
        }
        return createQuery;
    }

    // Method to build the CREATE TABLE query with unique constraints
    public static String buildCreateTableWithUniqueQuery(String tableName, Map<String, String> columns, List<String> uniqueColumns) {
        String createQuery = "";
        try {
            StringBuilder columnsPart = new StringBuilder();
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                if (columnsPart.length() > 0) {
                    columnsPart.append(", ");
                }
                columnsPart.append(entry.getKey()).append(" ").append(entry.getValue());
            }
    
            // A null or empty list adds nothing. Otherwise [customerId] appends ", UNIQUE
            // (customerId)".
            if (uniqueColumns != null && !uniqueColumns.isEmpty()) {
                String uniquePart = String.join(", ", uniqueColumns);
                columnsPart.append(", UNIQUE (").append(uniquePart).append(")");
            }
    
            createQuery = "CREATE TABLE " + tableName + " ( " + columnsPart.toString() + " )";
        } catch (Exception ex) {
            AppLogger.logError("Error while creating create table query: " + ex);
        }
        return createQuery;
    }

    // Method to build the INSERT INTO query
    public static String buildInsertQuery(List<String> fields, String tableName) {
        String insertQuery = "";
        try {
            String fieldNames = String.join(", ", fields);
            // One ? is written per field in the same order, so bound parameters must follow the
            // fields list. [a, b] gives "INSERT INTO t (a, b) values (?, ?)".
            String placeholders = String.join(", ", fields.stream().map(f -> "?").toArray(String[]::new));
            insertQuery = "INSERT INTO " + tableName + " (" + fieldNames + ") values (" + placeholders + ")";
        } catch (Exception ex) {
            AppLogger.logError("Error while creating insert query: " + ex);
        }
        return insertQuery;
    }

    // Method to build the SELECT query
    public static String buildSelectQuery(List<String> fields, String tableName, List<String> whereClauses, String logicalOperator) {
        String selectQuery = "";
        try {
            // When ReaderApiUtils.isCollectionEmpty reports the field list empty, * selects all
            // columns.
            if (!ReaderApiUtils.isCollectionEmpty(fields)) {
                String fieldNames = String.join(", ", fields);
                selectQuery = "SELECT " + fieldNames + " FROM " + tableName;
            } else {
               selectQuery = "SELECT * FROM " + tableName;
            } 
            if (!ReaderApiUtils.isCollectionEmpty(whereClauses)) {
            // The operator is padded with spaces and placed only between clauses. A single clause
            // never shows it, so callers may pass "". ["x = ?", "y = ?"] with AND gives " WHERE x
            // = ? AND y = ?".
            String joinedWhereClauses = String.join(" " + logicalOperator + " ", whereClauses);
            selectQuery += " WHERE " + joinedWhereClauses;
            }
        } catch (Exception ex) {
            AppLogger.logError("Error while creating select query: " + ex);
        }
        return selectQuery;
    }

    // Method to build the count query
    public static String buildCountQuery(String alias,String tableName, List<String> whereClauses, String logicalOperator) {
        String countQuery = "";
        try{
            // The alias only names the result column. With no clauses, the count covers the whole
            // table.
            countQuery = "SELECT COUNT(*) AS "+alias+" FROM " + tableName;
            if (!ReaderApiUtils.isCollectionEmpty(whereClauses)) {
                String joinedWhereClauses = String.join(" " + logicalOperator + " ", whereClauses);
                countQuery += " WHERE " + joinedWhereClauses;
            }
            
        } catch (Exception ex) {
            AppLogger.logError("Error while creating count query: " + ex);
        }    
        return countQuery;
    }
    
    // Method to build the UPDATE query
    public static String buildUpdateQuery(String tableName, List<String> updateFields, List<String> whereClauses, String logicalOperator) {
        try {
            StringBuilder updateQueryBuilder = new StringBuilder("UPDATE " + tableName + " SET ");
            // syntax UPDATE tableName SET columnName = ? WHERE condition
            String setClause = updateFields.stream()
                .map(field -> field + " = ?")
                .collect(Collectors.joining(", "));
            updateQueryBuilder.append(setClause);
    
            if (!ReaderApiUtils.isCollectionEmpty(whereClauses)) {
                String joinedWhereClauses = String.join(" " + logicalOperator + " ", whereClauses);
                updateQueryBuilder.append(" WHERE ").append(joinedWhereClauses);
            }
    
            return updateQueryBuilder.toString();
        } catch (Exception ex) {
            AppLogger.logError("Error while creating update query: " + ex);
            // On failure this returns "" rather than the partly built statement.
            return "";
        }
    }
    
    // Method to build the DELETE query
    public static String buildDeleteQuery(String tableName, List<String> whereClauses, String logicalOperator) {
        String deleteQuery = "";
        try {
            StringBuilder deleteQueryBuilder = new StringBuilder("DELETE FROM " + tableName);
    
            // With no clauses no WHERE is added, and the statement removes every row of the table.
            if (!ReaderApiUtils.isCollectionEmpty(whereClauses)) {
                // Syntax DELETE FROM tableName WHERE condition
                String joinedWhereClauses = String.join(" " + logicalOperator + " ", whereClauses);
                deleteQueryBuilder.append(" WHERE ").append(joinedWhereClauses);
            }
    
            deleteQuery = deleteQueryBuilder.toString();
        } catch (Exception ex) {
            AppLogger.logError("Error while creating delete query: " + ex);
        }
    
        return deleteQuery;
    }
    
}
