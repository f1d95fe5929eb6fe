/*
 * Persists each player's progress, energy and combat-tag expiry in the player_progress table, one
 * row per player UUID, through the given Database backend. Full saves go through an upsert that
 * formatSql adapts to the backend, and loads rebuild a PlayerData through its setters. Combat tags
 * can be read in bulk or written alone. Every method opens and closes its own connection.
 */
package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.core.PlayerData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class PlayerDataDatabase {

    private final Database database;

    public PlayerDataDatabase(Database database) {
        this.database = database;
    }

    public void savePlayerData(PlayerData data) throws SQLException {
        // Eight placeholders are filled in column order below, and the MySQL backend turns this
        // into an insert that updates the existing row when the player_uuid is a duplicate.
        String sql = database.formatSql("""
                INSERT OR REPLACE INTO player_progress (
                    player_uuid, level, total_xp, current_xp, energy, max_energy, created_at, combat_tag_expiry
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """);

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, data.getPlayerUUID().toString());
            stmt.setInt(2, data.getLevel());
            stmt.setInt(3, data.getTotalXP());
            stmt.setInt(4, data.getCurrentXP());
            stmt.setDouble(5, data.getEnergy());
            stmt.setDouble(6, data.getMaxEnergy());
            stmt.setLong(7, data.getCreatedAt());
            stmt.setLong(8, data.getCombatTagExpiry());

            stmt.executeUpdate();
        }
    }

    public Optional<PlayerData> loadPlayerData(UUID playerUUID) throws SQLException {
        String sql = "SELECT * FROM player_progress WHERE player_uuid = ?";

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, playerUUID.toString());
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                PlayerData data = new PlayerData(playerUUID);
                data.setLevel(rs.getInt("level"));
                data.setTotalXP(rs.getInt("total_xp"));
                data.setCurrentXP(rs.getInt("current_xp"));
                data.setMaxEnergy(rs.getDouble("max_energy"));
                data.setEnergy(rs.getDouble("energy"));
                data.setCreatedAt(rs.getLong("created_at"));
                // combat_tag_expiry may be SQL NULL, and JDBC getLong returns 0 for it, so a
                // player who was never tagged loads with an expiry of 0.
                data.setCombatTagExpiry(rs.getLong("combat_tag_expiry"));

                return Optional.of(data);
            }
        }

        return Optional.empty();
    }

    public Map<UUID, Long> loadActiveCombatTags() throws SQLException {
        Map<UUID, Long> tags = new HashMap<>();
        // Only expiries later than now in epoch milliseconds are returned: with now at 1000, 1500
        // is kept and 900 dropped. NULL expiries fail the comparison and are skipped too.
        String sql = "SELECT player_uuid, combat_tag_expiry FROM player_progress WHERE combat_tag_expiry > ?";

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setLong(1, System.currentTimeMillis());
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                long expiry = rs.getLong("combat_tag_expiry");
                tags.put(uuid, expiry);
            }
        }

        return tags;
    }

    /**
     * Updates just the expiry when the player already has a row, leaving progress untouched, and
     * creates a row only when none matched.
     */
    public void saveCombatTag(UUID playerUUID, long expiry) throws SQLException {
        // Try to update existing record first
        String updateSql = "UPDATE player_progress SET combat_tag_expiry = ? WHERE player_uuid = ?";

        try (Connection conn = database.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
                stmt.setLong(1, expiry);
                stmt.setString(2, playerUUID.toString());
                int rows = stmt.executeUpdate();

                // rows is 0 when no row matches the UUID, and the first connection is closed by
                // its try block before the insert opens a second one.
                if (rows > 0) {
                    return; // Everything updated
                }
                // If no rows updated, player might not have data
            }
        }

        // If player data doesn't exist, create a minimal record with default values
        String insertSql = database.formatSql("""
                INSERT OR REPLACE INTO player_progress (
                    player_uuid, level, total_xp, current_xp, energy, max_energy, created_at, combat_tag_expiry
                ) VALUES (?, 1, 0, 0, 100.0, 100.0, ?, ?)
                """);

        // Inserts a row with level 1, zero XP, 100 of 100 energy and created_at set to now. It
        // keeps the upsert form so the statement does not fail on the primary key if a row for
        // this player exists by then.
        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(insertSql)) {
            stmt.setString(1, playerUUID.toString());
            stmt.setLong(2, System.currentTimeMillis());
            stmt.setLong(3, expiry);
            stmt.executeUpdate();
        }
    }
}
