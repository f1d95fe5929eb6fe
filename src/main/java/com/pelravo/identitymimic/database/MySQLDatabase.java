package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.IdentityMimic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MySQL database implementation; each getConnection opens a new connection, and callers close it
 */
public class MySQLDatabase implements Database {

    private static final Pattern UPSERT = Pattern.compile(
            "INSERT OR REPLACE INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\(([^)]*)\\)");

    private final IdentityMimic plugin;
    private final String url;
    private final Properties connectionProperties;

    public MySQLDatabase(IdentityMimic plugin) {
        this.plugin = plugin;

        // Load MySQL configuration
        String host = plugin.getConfigManager().getMainConfig().getString("database.mysql.host", "localhost");
        int port = plugin.getConfigManager().getMainConfig().getInt("database.mysql.port", 3306);
        String database = plugin.getConfigManager().getMainConfig().getString("database.mysql.database", "identitymimic");
        String username = plugin.getConfigManager().getMainConfig().getString("database.mysql.username", "root");
        String password = plugin.getConfigManager().getMainConfig().getString("database.mysql.password", "password");
        boolean useSSL = plugin.getConfigManager().getMainConfig().getBoolean("database.mysql.useSSL", false);

        this.url = String.format("jdbc:mysql://%s:%d/%s", host, port, database);

        this.connectionProperties = new Properties();
        connectionProperties.setProperty("user", username);
        connectionProperties.setProperty("password", password);
        // Driver properties take strings, so the flag is passed as "true" or "false".
        connectionProperties.setProperty("useSSL", String.valueOf(useSSL));
        // The server's RSA key is not fetched over a plain connection, where anyone in between could
        // hand over their own key and read the password encrypted with it.
        connectionProperties.setProperty("allowPublicKeyRetrieval", "false");
        connectionProperties.setProperty("autoReconnect", "true");

        // Tries the Connector/J class name first, then the legacy one. If neither is present this
        // only logs, and getConnection later fails with an SQLException.
        try {
            // Use modern MySQL Connector (com.mysql.cj)
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            try {
                // Fallback to old driver
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException ex) {
                plugin.getLogger().severe("[MySQL] MySQL JDBC Driver not found in classpath!");
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Callers close what they get through try-with-resources, and several threads use the
        // database at once, so each call gets its own connection.
        return DriverManager.getConnection(url, connectionProperties);
    }

    @Override
    public void initialize() {
        // Table order matters: vault_identities references vaults and identities, so both must
        // exist before it is created.
        try (Connection conn = getConnection()) {
            // Create identities table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS identities (
                    id VARCHAR(255) PRIMARY KEY,
                    original_uuid VARCHAR(64) NOT NULL,
                    original_name VARCHAR(64) NOT NULL,
                    skin_value TEXT NOT NULL,
                    skin_signature TEXT,
                    tier VARCHAR(32) NOT NULL,
                    stability DOUBLE NOT NULL,
                    corruption DOUBLE NOT NULL,
                    mastery_xp BIGINT NOT NULL,
                    expiry_time BIGINT NOT NULL,
                    obtained_by VARCHAR(64) NOT NULL,
                    created_at BIGINT NOT NULL,
                    times_used INT NOT NULL,
                    last_used_at BIGINT NOT NULL,
                    custom_display_name VARCHAR(64),
                    abilities TEXT,
                    triggers TEXT
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """);

            // Create vaults table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS vaults (
                    player_uuid VARCHAR(64) PRIMARY KEY,
                    upgrade_level VARCHAR(32) NOT NULL,
                    last_upgraded_at BIGINT NOT NULL,
                    created_at BIGINT NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """);

            // Create vault_identities junction table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS vault_identities (
                    player_uuid VARCHAR(64) NOT NULL,
                    identity_id VARCHAR(255) NOT NULL,
                    PRIMARY KEY (player_uuid, identity_id),
                    FOREIGN KEY (player_uuid) REFERENCES vaults(player_uuid) ON DELETE CASCADE,
                    FOREIGN KEY (identity_id) REFERENCES identities(id) ON DELETE CASCADE
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """);

            // Create player_progress table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS player_progress (
                    player_uuid VARCHAR(64) PRIMARY KEY,
                    `level` INT NOT NULL,
                    total_xp INT NOT NULL,
                    current_xp INT NOT NULL,
                    energy DOUBLE NOT NULL,
                    max_energy DOUBLE NOT NULL,
                    created_at BIGINT NOT NULL,
                    combat_tag_expiry BIGINT
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """);

            // Create active_disguises table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS active_disguises (
                    player_uuid VARCHAR(64) PRIMARY KEY,
                    original_name VARCHAR(64) NOT NULL,
                    identity_uuid VARCHAR(255) NOT NULL,
                    disguised_name VARCHAR(64) NOT NULL,
                    created_at BIGINT NOT NULL,
                    active_since BIGINT NOT NULL,
                    current_stability DOUBLE NOT NULL,
                    heat DOUBLE NOT NULL,
                    original_skin_value TEXT,
                    original_skin_signature TEXT
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                """);

            // Migration for existing tables
            try {
                // Adds columns to tables created before those columns existed. On a table that
                // already has the column, MySQL raises an error that is swallowed here, so running
                // this again changes nothing. Any other failure is swallowed too.
                conn.createStatement().execute("ALTER TABLE active_disguises ADD COLUMN original_skin_value TEXT;");
            } catch (SQLException ignored) {
            }
            try {
                conn.createStatement().execute("ALTER TABLE active_disguises ADD COLUMN original_skin_signature TEXT;");
            } catch (SQLException ignored) {
            }

            plugin.getLogger().info("§a✓ MySQL Database tables initialized successfully!");

        } catch (SQLException e) {
            // A failure here is only logged, so startup continues with whatever tables were
            // created before the error.
            plugin.getLogger().severe("Failed to initialize MySQL database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // Nothing stays open: every connection is closed by the caller that opened it.
    }

    @Override
    public String getType() {
        return "MySQL";
    }

    @Override
    public String formatSql(String sql) {
        // REPLACE would delete the existing row before inserting, firing ON DELETE CASCADE on the
        // rows that reference it, so an upsert updates the row in place instead.
        if (sql == null) return null;
        Matcher m = UPSERT.matcher(sql);
        if (!m.find()) return sql;
        StringBuilder update = new StringBuilder();
        for (String column : m.group(2).split(",")) {
            String c = column.trim();
            update.append(update.length() == 0 ? "" : ", ").append(c).append(" = VALUES(").append(c).append(")");
        }
        return "INSERT INTO " + m.group(1) + " (" + m.group(2) + ") VALUES (" + m.group(3)
                + ") ON DUPLICATE KEY UPDATE " + update;
    }
}
