package com.pelravo.identitymimic.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database abstraction layer supporting multiple database backends.
 * 
 * <p>Provides a unified interface for database operations across different backends.
 * 
 * @see DatabaseManager
 */
public interface Database {
    
    /**
     * Gets a connection to the database.
     * 
     * <p>Each call may return a new connection or reuse pooled connections (backend dependent).
     * Callers must close the connection after use.
     * 
     * @return A valid database connection
     * @throws SQLException If connection fails
     */
    Connection getConnection() throws SQLException;
    
    /**
     * Initializes the database by creating necessary tables and indexes.
     */
    void initialize();
    
    /**
     * Closes the database connection pool and frees resources.
     */
    void close();
    
    /**
     * Gets the database type identifier.
     * 
     * @return Type string
     */
    String getType();
    
    /**
     * Formats SQL queries for database-specific syntax.
     * 
     * <p>The default implementation returns the query unchanged.
     * 
     * @param sql Raw SQL query
     * @return Formatted query for the database type
     */
    default String formatSql(String sql) {
        // Only queries passed through this method get adapted. The DELETE and SELECT strings in
        // DisguiseDatabase are used exactly as written.
        return sql;
    }
}
