/*
 * Provides SQLite storage kept in the file identities.db inside the plugin's data folder, reached
 * through an SQLiteDataSource built once in the constructor. getConnection hands each caller a
 * fresh connection from that source, and the callers in these files close it through
 * try-with-resources, so close has nothing to release. initialize creates the five tables and then
 * adds columns that older database files may lack.
 */
package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.IdentityMimic;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.sqlite.SQLiteDataSource;

public class SQLiteDatabase implements Database {

    private final IdentityMimic plugin;
    private final File databaseFile;
    private final DataSource dataSource;

    public SQLiteDatabase(IdentityMimic plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "identities.db");

        // The data folder is created first because SQLite creates a missing database file on first
        // connection but not its parent directories.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        this.dataSource = createDataSource();
    }

    private DataSource createDataSource() {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        // The absolute path pins the database to the data folder whatever the server's working
        // directory is.
        dataSource.setUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        return dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void initialize() {
        // Tables are created with IF NOT EXISTS, so initialize can run on every start without
        // touching existing data, and vault_identities is created after the two tables its foreign
        // keys name. Columns declared LONG get NUMERIC affinity under SQLite's type rules, so
        // whole-number values are still stored as integers.
        try (Connection conn = getConnection()) {
            // Create identities table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS identities (
                    id TEXT PRIMARY KEY,
                    original_uuid TEXT NOT NULL,
                    original_name TEXT NOT NULL,
                    skin_value TEXT NOT NULL,
                    skin_signature TEXT,
                    tier TEXT NOT NULL,
                    stability REAL NOT NULL,
                    corruption REAL NOT NULL,
                    mastery_xp INTEGER NOT NULL,
                    expiry_time LONG NOT NULL,
                    obtained_by TEXT NOT NULL,
                    created_at LONG NOT NULL,
                    times_used INTEGER NOT NULL,
                    last_used_at LONG NOT NULL,
                    custom_display_name TEXT,
                    abilities TEXT,
                    triggers TEXT
                )
                """);

            // Create vaults table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS vaults (
                    player_uuid TEXT PRIMARY KEY,
                    upgrade_level TEXT NOT NULL,
                    last_upgraded_at LONG NOT NULL,
                    created_at LONG NOT NULL
                )
                """);

            // Create vault_identities junction table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS vault_identities (
                    player_uuid TEXT NOT NULL,
                    identity_id TEXT NOT NULL,
                    PRIMARY KEY (player_uuid, identity_id),
                    FOREIGN KEY (player_uuid) REFERENCES vaults(player_uuid),
                    FOREIGN KEY (identity_id) REFERENCES identities(id)
                )
                """);

            // Create player_progress table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS player_progress (
                    player_uuid TEXT PRIMARY KEY,
                    level INTEGER NOT NULL,
                    total_xp INTEGER NOT NULL,
                    current_xp INTEGER NOT NULL,
                    energy REAL NOT NULL,
                    max_energy REAL NOT NULL,
                    created_at LONG NOT NULL,
                    combat_tag_expiry LONG
                )
                """);

            // Create active_disguises table
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS active_disguises (
                    player_uuid TEXT PRIMARY KEY,
                    original_name TEXT NOT NULL,
                    identity_uuid TEXT NOT NULL,
                    disguised_name TEXT NOT NULL,
                    created_at LONG NOT NULL,
                    active_since LONG NOT NULL,
                    current_stability REAL NOT NULL,
                    heat REAL NOT NULL,
                    original_skin_value TEXT,
                    original_skin_signature TEXT
                )
                """);

            // Migration for existing tables
            try {
                // These ALTER statements run after the CREATE statements so that the tables exist.
                // On a table that already has the column SQLite raises an error, which is
                // swallowed, so each migration only takes effect on files created before that
                // column existed.
                conn.createStatement().execute("ALTER TABLE player_progress ADD COLUMN combat_tag_expiry LONG;");
            } catch (SQLException ignored) {
            }

            try {
                conn.createStatement().execute("ALTER TABLE active_disguises ADD COLUMN original_skin_value TEXT;");
            } catch (SQLException ignored) {
            }
            try {
                conn.createStatement().execute("ALTER TABLE active_disguises ADD COLUMN original_skin_signature TEXT;");
            } catch (SQLException ignored) {
            }

            plugin.getLogger().info("&a✓ Database tables initialized");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // SQLite doesn't need explicit connection closing with DataSource
    }

    @Override
    public String getType() {
        return "SQLite";
    }
}
