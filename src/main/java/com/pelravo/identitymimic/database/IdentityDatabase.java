/*
 * Stores and reads Identity objects in the identities table through whatever Database backend it
 * is given, one row per identity keyed by its UUID string. Every public method except the
 * connection-taking save opens its own connection and closes it before returning. Saving writes
 * all seventeen columns in one upsert statement that the backend's formatSql adapts. Loading
 * selects whole rows and rebuilds each through mapResultSetToIdentity, which calls the Identity
 * constructor, then setters, then reflection for fields with no setter. Abilities travel as one
 * comma-joined string, packed by serializeList and split back by deserializeList.
 */
package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.identity.IdentityTier;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Database operations for identities
 */
public class IdentityDatabase {

    private final Database database;

    public IdentityDatabase(Database database) {
        this.database = database;
    }

    public void saveIdentity(Identity identity) throws SQLException {
        try (Connection conn = database.getConnection()) {
            saveIdentity(identity, conn);
        }
    }

    /**
     * Does not close conn, so a caller holding a connection can save several identities on it and
     * stays responsible for closing it. The statement goes through formatSql because the MySQL
     * backend rewrites INSERT OR REPLACE into INSERT ... ON DUPLICATE KEY UPDATE, which keeps the
     * existing row instead of deleting it and cascading to rows that reference it.
     */
    public void saveIdentity(Identity identity, Connection conn) throws SQLException {
        String sql = database.formatSql("""
                INSERT OR REPLACE INTO identities (
                    id, original_uuid, original_name, skin_value, skin_signature,
                    tier, stability, corruption, mastery_xp, expiry_time,
                    obtained_by, created_at, times_used, last_used_at,
                    custom_display_name, abilities, triggers
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """);

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Parameter indexes follow the column list above one to one, so adding a column means
            // adding it to the list, a placeholder and a setter at the matching index.
            stmt.setString(1, identity.getId().toString());
            stmt.setString(2, identity.getOriginalPlayerUUID().toString());
            stmt.setString(3, identity.getOriginalPlayerName());
            stmt.setString(4, identity.getSkin().getSkinValue());
            stmt.setString(5, identity.getSkin().getSkinSignature());
            stmt.setString(6, identity.getTier().name());
            stmt.setDouble(7, identity.getStability());
            stmt.setDouble(8, identity.getCorruption());
            stmt.setInt(9, identity.getMasteryXP());
            stmt.setLong(10, identity.getExpiryTime());
            stmt.setString(11, identity.getObtainedBy().toString());
            stmt.setLong(12, identity.getCreatedAt());
            stmt.setInt(13, identity.getTimesUsed());
            stmt.setLong(14, identity.getLastUsedAt());
            stmt.setString(15, identity.getCustomDisplayName());
            stmt.setString(16, serializeList(identity.getRawAbilities()));
            stmt.setString(17, "{}"); // Triggers are stored as an empty JSON object

            stmt.executeUpdate();
        }
    }

    public Optional<Identity> loadIdentity(UUID identityId) throws SQLException {
        String sql = "SELECT * FROM identities WHERE id = ?";

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, identityId.toString());
            ResultSet rs = stmt.executeQuery();

            // id is the primary key, so at most one row matches, and no row gives an empty
            // Optional.
            if (rs.next()) {
                return Optional.of(mapResultSetToIdentity(rs));
            }
        }

        return Optional.empty();
    }

    public List<Identity> loadIdentitiesByOwner(UUID ownerUUID) throws SQLException {
        List<Identity> identities = new ArrayList<>();
        // obtained_by holds the owner's UUID string as saveIdentity writes it, and an owner with
        // no rows gets an empty list.
        String sql = "SELECT * FROM identities WHERE obtained_by = ?";

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, ownerUUID.toString());
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                identities.add(mapResultSetToIdentity(rs));
            }
        }

        return identities;
    }

    public List<Identity> loadAllIdentities() throws SQLException {
        List<Identity> identities = new ArrayList<>();
        String sql = "SELECT * FROM identities";

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                identities.add(mapResultSetToIdentity(rs));
            }
        }

        return identities;
    }

    public void deleteIdentity(UUID identityId) throws SQLException {
        String sql = "DELETE FROM identities WHERE id = ?";

        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, identityId.toString());
            // Deleting an id that has no row changes nothing and raises no error.
            stmt.executeUpdate();
        }
    }

    private Identity mapResultSetToIdentity(ResultSet rs) throws SQLException {
        UUID originalUUID = UUID.fromString(rs.getString("original_uuid"));
        String originalName = rs.getString("original_name");

        IdentitySkin skin = new IdentitySkin(
                rs.getString("skin_value"),
                rs.getString("skin_signature")
        );

        // A tier name not present in IdentityTier makes valueOf throw IllegalArgumentException, as
        // does a malformed UUID string below, and the exception propagates out of the load instead
        // of skipping the row.
        IdentityTier tier = IdentityTier.valueOf(rs.getString("tier"));
        UUID obtainedBy = UUID.fromString(rs.getString("obtained_by"));
        UUID id = UUID.fromString(rs.getString("id"));

        Identity identity = new Identity(id, originalUUID, originalName, skin, tier, obtainedBy);

        // Set fields that have no setter via reflection
        try {
            // The reflective lookups depend on Identity declaring fields named exactly createdAt,
            // timesUsed and lastUsedAt. If one is renamed or its type changes, the exception is
            // only printed and the identity keeps the constructor's value.
            Field createdAtField = Identity.class.getDeclaredField("createdAt");
            createdAtField.setAccessible(true);
            createdAtField.set(identity, rs.getLong("created_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        identity.setStability(rs.getDouble("stability"));
        identity.setCorruption(rs.getDouble("corruption"));
        // addMasteryXP adds the stored amount onto the freshly built identity's XP rather than
        // setting it.
        identity.addMasteryXP(rs.getInt("mastery_xp"));
        identity.setExpiryTime(rs.getLong("expiry_time"));
        identity.setCustomDisplayName(rs.getString("custom_display_name"));
        identity.setAbilities(deserializeList(rs.getString("abilities"))); // Restore abilities

        // Load usage statistics
        try {
            Field timesUsedField = Identity.class.getDeclaredField("timesUsed");
            timesUsedField.setAccessible(true);
            timesUsedField.set(identity, rs.getInt("times_used"));

            Field lastUsedAtField = Identity.class.getDeclaredField("lastUsedAt");
            lastUsedAtField.setAccessible(true);
            lastUsedAtField.set(identity, rs.getLong("last_used_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return identity;
    }

    private String serializeList(List<String> list) {
        // Null and empty lists both become an empty string, and a list such as [dash, blink]
        // becomes dash,blink, so entries must not contain commas to come back unchanged.
        if (list == null || list.isEmpty()) return "";
        return String.join(",", list);
    }

    private List<String> deserializeList(String data) {
        // Reverses serializeList: null or empty text gives an empty list, and dash,blink gives
        // [dash, blink]. Wrapping List.of in an ArrayList returns a list the caller can modify.
        if (data == null || data.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(List.of(data.split(",")));
    }
}
