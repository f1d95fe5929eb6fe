/*
 * Saves an identity vault across three tables in one transaction and rebuilds it on load. Saving
 * writes the vault row, deletes every link row for the player, then inserts one link per identity
 * while each identity definition is written on the same connection through the identity database,
 * so one failure undoes all of it. Loading reads the vault row, copies its stored values into a
 * new vault by reflection, then resolves each linked id, preferring the object the plugin's
 * identity manager already holds over a fresh database read.
 */
package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.vault.IdentityVault;
import com.pelravo.identitymimic.vault.VaultUpgradeLevel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

/**
 * Manages identity vault persistence
 * Integrates with IdentityDatabase for identity storage
 */
public class VaultDatabase {
    
    private final Database database;
    /**
     * Shares the connection opened by saveVault, so identity rows join that transaction.
     */
    private final IdentityDatabase identityDatabase;
    
    public VaultDatabase(Database database, IdentityDatabase identityDatabase) {
        this.database = database;
        this.identityDatabase = identityDatabase;
    }
    
    /**
     * Saves a vault to the database
     */
    public void saveVault(IdentityVault vault) throws SQLException {
        String vaultSql = database.formatSql(
            "INSERT OR REPLACE INTO vaults " +
            "(player_uuid, upgrade_level, last_upgraded_at, created_at) " +
            "VALUES (?, ?, ?, ?)");
        
        // Delete old identity links
        String linkDeleteSql = "DELETE FROM vault_identities WHERE player_uuid = ?";
        
        // Insert new identity links
        String linkInsertSql = "INSERT INTO vault_identities (player_uuid, identity_id) VALUES (?, ?)";
        
        try (Connection conn = database.getConnection()) {
            // Autocommit is turned off so the vault row, link wipe, identity writes and link
            // inserts commit or roll back as one unit; the finally block turns it back on before
            // the connection closes.
            conn.setAutoCommit(false);
            
            try {
                // Save vault metadata
                try (PreparedStatement stmt = conn.prepareStatement(vaultSql)) {
                    stmt.setString(1, vault.getPlayerUUID().toString());
                    // Stored as the enum constant name, which loadVault turns back into a constant
                    // with valueOf.
                    stmt.setString(2, vault.getUpgradeLevel().name());
                    stmt.setLong(3, vault.getLastUpgradedAt());
                    stmt.setLong(4, vault.getCreatedAt());
                    stmt.executeUpdate();
                }
                
                // Wipe old links first to prevent duplication/ghosting
                try (PreparedStatement stmt = conn.prepareStatement(linkDeleteSql)) {
                    // Deleting before inserting makes the link rows match the vault's current
                    // identities exactly: a removed identity loses its row, and an empty vault
                    // ends with none.
                    stmt.setString(1, vault.getPlayerUUID().toString());
                    stmt.executeUpdate();
                }
                
                // Save identity links and ensure identities exist in DB
                try (PreparedStatement stmt = conn.prepareStatement(linkInsertSql)) {
                    int count = 0;
                    // Each identity is written before its link is queued, and all link inserts run
                    // together in one batch afterwards.
                    for (com.pelravo.identitymimic.identity.Identity identity : vault.getIdentities()) {
                        // Save the identity definition to 'identities' table
                        identityDatabase.saveIdentity(identity, conn);
                        
                        stmt.setString(1, vault.getPlayerUUID().toString());
                        stmt.setString(2, identity.getId().toString());
                        stmt.addBatch();
                        count++;
                    }
                    stmt.executeBatch();
                    // Logs only when at least one link was queued, so empty vaults save without a
                    // log line.
                    if (count > 0) {
                        com.pelravo.identitymimic.IdentityMimic.getInstance().getLogger().info("DEBUG: Saved vault for " + vault.getPlayerUUID() + " with " + count + " identities.");
                    }
                }
                
                conn.commit();
            } catch (SQLException e) {
                // Undoes every step, including identity rows written through the shared
                // connection, then rethrows so the caller still sees the failure.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }
    
    /**
     * Loads a vault from the database
     */
    public Optional<IdentityVault> loadVault(UUID playerUUID) throws SQLException {
        String vaultSql = "SELECT * FROM vaults WHERE player_uuid = ?";
        String linkSql = "SELECT identity_id FROM vault_identities WHERE player_uuid = ?";
        
        try (Connection conn = database.getConnection()) {
            // Load vault metadata
            IdentityVault vault = null;
            try (PreparedStatement stmt = conn.prepareStatement(vaultSql)) {
                stmt.setString(1, playerUUID.toString());
                ResultSet rs = stmt.executeQuery();
                
                // Without a vault row the result is empty, even if link rows exist for the player.
                if (rs.next()) {
                    // Built with constructor defaults first; the three stored columns are then
                    // written into its private fields by name.
                    vault = new IdentityVault(playerUUID);
                    // Use reflection to restore state
                    try {
                        java.lang.reflect.Field upgradeField = IdentityVault.class.getDeclaredField("upgradeLevel");
                        upgradeField.setAccessible(true);
                        // An unknown stored name makes valueOf throw inside this try, so it is
                        // caught and the vault keeps defaults for this field and the two
                        // timestamps, which are set after it.
                        upgradeField.set(vault, VaultUpgradeLevel.valueOf(rs.getString("upgrade_level")));
                        
                        java.lang.reflect.Field lastUpgradedField = IdentityVault.class.getDeclaredField("lastUpgradedAt");
                        lastUpgradedField.setAccessible(true);
                        lastUpgradedField.set(vault, rs.getLong("last_upgraded_at"));
                        
                        java.lang.reflect.Field createdAtField = IdentityVault.class.getDeclaredField("createdAt");
                        createdAtField.setAccessible(true);
                        createdAtField.set(vault, rs.getLong("created_at"));
                    } catch (Exception e) {
                        // Keep the vault with default values if reflection fails
                        e.printStackTrace();
                    }
                }
            }
            
            if (vault == null) {
                return Optional.empty();
            }
            
            // Load identity links
            try (PreparedStatement stmt = conn.prepareStatement(linkSql)) {
                stmt.setString(1, playerUUID.toString());
                ResultSet rs = stmt.executeQuery();
                
                // Ids found neither in the manager nor in the identities table are skipped, so the
                // vault can end up with fewer identities than link rows.
                while (rs.next()) {
                    // A malformed stored id makes fromString throw, which is not caught here and
                    // ends the whole load.
                    UUID identityId = UUID.fromString(rs.getString("identity_id"));
                    // The IdentityManager's object is taken when it holds one, so the vault and the
                    // manager share one Identity per id.
                    Optional<com.pelravo.identitymimic.identity.Identity> cached = com.pelravo.identitymimic.IdentityMimic
                            .getInstance().getIdentityManager().getIdentity(identityId);
                    (cached.isPresent() ? cached : identityDatabase.loadIdentity(identityId))
                            .ifPresent(vault::addIdentity);
                }
            }
            
            return Optional.of(vault);
        }
    }
}
