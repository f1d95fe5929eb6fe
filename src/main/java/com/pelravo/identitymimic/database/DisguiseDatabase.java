/*
 * Saves, removes and reloads disguise sessions in the active_disguises table, one row per player
 * UUID. Each method opens its own connection and statement and closes both through
 * try-with-resources, even when the statement throws. loadAllActiveDisguises rebuilds a
 * DisguiseSession from each row into a map keyed by player UUID. SQLException is passed on to the
 * caller.
 */
package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.disguise.DisguiseSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Database operations for DisguiseSession persistence.
 */
public class DisguiseDatabase {

    private final Database database;

    public DisguiseDatabase(Database database) {
        this.database = database;
    }

    public void saveActiveDisguise(UUID playerUUID, DisguiseSession session) throws SQLException {
        // INSERT OR REPLACE is SQLite syntax, so the statement goes through formatSql; the default
        // implementation returns it unchanged, and a backend that needs other syntax can rewrite
        // it there. A row that conflicts on a unique or primary key is deleted and replaced.
        String sql = database.formatSql("""
            INSERT OR REPLACE INTO active_disguises (
                player_uuid, original_name, identity_uuid, disguised_name, created_at, active_since, current_stability, heat, original_skin_value, original_skin_signature
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """);
        try (var conn = database.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            // Parameter indexes 1 to 10 follow the order of the column list above; a new column
            // needs both the list and these indexes changed.
            stmt.setString(1, playerUUID.toString());
            stmt.setString(2, session.getOriginalPlayerName());
            stmt.setString(3, session.getActiveIdentityUUID().toString());
            stmt.setString(4, session.getDisguisedName());
            stmt.setLong(5, session.getCreatedAt());
            stmt.setLong(6, session.getActiveSince());
            stmt.setDouble(7, session.getCurrentStability());
            stmt.setDouble(8, session.getHeat());
            stmt.setString(9, session.getOriginalSkinValue());
            stmt.setString(10, session.getOriginalSkinSignature());
            stmt.executeUpdate();
        }
    }

    public void deleteActiveDisguise(UUID playerUUID) throws SQLException {
        // Plain standard SQL, so it skips formatSql. Deleting a player with no row changes zero
        // rows and raises no error.
        String sql = "DELETE FROM active_disguises WHERE player_uuid = ?";
        try (var conn = database.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUUID.toString());
            stmt.executeUpdate();
        }
    }

    public Map<UUID, DisguiseSession> loadAllActiveDisguises() throws SQLException {
        Map<UUID, DisguiseSession> activeSessions = new HashMap<>();
        // Columns are read by name, so the table's column order does not matter.
        String sql = "SELECT * FROM active_disguises";
        try (var conn = database.getConnection();
             var stmt = conn.prepareStatement(sql);
             var rs = stmt.executeQuery()) {
            while (rs.next()) {
                // UUID.fromString throws IllegalArgumentException on a malformed value; that is
                // not an SQLException, so it leaves this method and ends the whole load.
                UUID playerUUID = UUID.fromString(rs.getString("player_uuid"));
                String originalName = rs.getString("original_name");
                UUID identityUUID = UUID.fromString(rs.getString("identity_uuid"));
                String disguisedName = rs.getString("disguised_name");
                // JDBC getLong and getDouble return 0 for an SQL NULL.
                long createdAt = rs.getLong("created_at");
                long activeSince = rs.getLong("active_since");
                double stability = rs.getDouble("current_stability");
                double heat = rs.getDouble("heat");
                
                // getString returns null for an SQL NULL, and that null is passed to the session
                // as it is.
                String origSkinVal = rs.getString("original_skin_value");
                String origSkinSig = rs.getString("original_skin_signature");

                DisguiseSession session = new DisguiseSession(
                    playerUUID, originalName, identityUUID, disguisedName, createdAt, activeSince, stability, heat,
                    origSkinVal, origSkinSig
                );
                // If two rows share a player UUID, the one read later replaces the earlier one in
                // the map.
                activeSessions.put(playerUUID, session);
            }
        }
        // An empty table gives an empty map, never null.
        return activeSessions;
    }
}
