/*
 * Checks that state written to the database comes back after a full stop and restart on the same
 * data folder, once with SQLite and once with MySQL. One shared scenario buys perks, raises
 * energy, and disguises and combat-tags Alice. It then restarts twice and reads the state back
 * through commands, printed lines and the plug-in's managers. A third test checks that a vault and
 * a later identity load share one object per id.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.identity.Identity;

/**
 * SQLite and MySQL (on MariaDB): a stop and a start keep identities, vaults, bought perks,
 * energy above 100, active disguises and combat tags; a vault not loaded at a restart keeps its
 * identities; a perk bought after a restart survives the next quit; one Identity object per id.
 */
class PersistenceTest {

    /**
     * This is the UUID Bukkit derives for an offline-mode player named Alice, so it matches the
     * joined test player.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
    /**
     * Each entry is a config.yml key=value line, and numeric values such as the port are written
     * as integers.
     */
    private static final String[] MYSQL = {"database.type=mysql", "database.mysql.host=127.0.0.1",
        "database.mysql.port=3306", "database.mysql.database=identitymimic_test",
        "database.mysql.username=identitymimic", "database.mysql.password=identitymimic"};

    @TempDir
    Path dir;

    @Test
    void sqliteKeepsIdentitiesPerksEnergyDisguiseAndCombatTagAcrossRestarts() throws Exception {
        restartsKeepEverything();
    }

    @Test
    void mysqlKeepsIdentitiesPerksEnergyDisguiseAndCombatTagAcrossRestarts() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/identitymimic_test",
                "identitymimic", "identitymimic"); Statement s = c.createStatement()) {
            // Dropping the plug-in's tables first gives every run an empty schema, whatever
            // earlier runs left behind.
            for (String table : List.of("vault_identities", "active_disguises", "player_progress", "vaults",
                    "identities")) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
        }
        restartsKeepEverything(MYSQL);
    }

    private void restartsKeepEverything(String... db) throws Exception {
        Files.createDirectories(dir.resolve("plugins/IdentityMimic"));
        // Settings are merged into the config file already on disk, so the full default config is
        // copied in first and only the listed keys change.
        Files.copy(Paths.get("target/classes/config.yml"), dir.resolve("plugins/IdentityMimic/config.yml"));
        // Appends the combat-tag duration to the database settings; for SQLite db is empty and
        // settings holds just this one entry.
        String[] settings = Arrays.copyOf(db, db.length + 1);
        settings[db.length] = "anti-exploit.combat-tag-duration=600";
        try (StandinRun run = StandinRun.start(dir, settings)) {
            // In the first vault visit, slot 10 is Bob's head, 22 opens the perk menu and 12 buys
            // energy capacity. The second visit uses slot 11 to start the ritual, and the final
            // damage from Bob combat-tags Alice.
            run.expect(new String[] {"join Alice op", "join Bob",
                "identity give Alice Bob RARE", "identity give Alice Carol COMMON", "identity give Bob Dave COMMON",
                "wait 300", "level Alice 100",
                "Alice: /identity vault", "tick 40", "click Alice 10", "tick 1", "click Alice 22", "tick 1",
                "click Alice 12", "tick 1",
                "Alice: /identity vault", "tick 40", "click Alice 10", "tick 1", "click Alice 11", "tick 80",
                "Alice: /identity energy Alice 115", "damage Alice 1 Bob"},
                    "Enhanced energy capacity to Rank 1", "You are now disguised as Bob!", "to 115/120");

            run.stop();
            run.restart(true, settings);
            // After the restart Alice must still be disguised as Bob and still tagged, so
            // equipping Carol is refused; her energy stays at 115 of 120.
            run.expect(new String[] {"wait 300", "tick 1", "join Alice",
                "Alice: /identity stats", "Alice: /identity equip Carol", "tick 5", "state Alice"},
                    "Energy: 115/120", "Bob (Tier: RARE", "Carol (Tier: COMMON",
                    "profile=Bob", "You cannot transform while in combat!");
            assertTrue(run.plugin().getDisguiseManager().isDisguised(ALICE));
            Identity bob = identity(run, "Bob");
            assertEquals(1, bob.getUpgradeLevel("energy_capacity"));

            // Vault order may change on reload, so Bob's head slot is computed from his index;
            // index 0 gives slot 10.
            int bobSlot = 10 + run.plugin().getCoreManager().getVaultManager().getVault(ALICE).getIdentities().indexOf(bob);
            run.run("level Alice 100", "Alice: /identity vault", "tick 40", "click Alice " + bobSlot, "tick 1",
                    "click Alice 22", "tick 1", "click Alice 10", "tick 1", "quit Alice", "wait 300");
            run.stop();
            run.restart(true, settings);
            // Bob's vault was never loaded during the previous run, yet Dave must still be in it.
            run.expect(new String[] {"wait 300", "tick 1", "join Bob", "Bob: /identity stats", "join Alice"},
                    "Dave (Tier: COMMON");
            Identity again = identity(run, "Bob");
            assertEquals(1, again.getUpgradeLevel("energy_capacity"));
            // The perk bought after the first restart must survive Alice's quit.
            assertEquals(1, again.getUpgradeLevel("meditation_rate"));
        }
    }

    @Test
    void aVaultAndALaterIdentityLoadShareOneObjectPerId() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "identity give Alice Bob RARE", "wait 300");
            run.stop();
            run.restart(true);
            run.run("join Alice", "wait 300");
            // Loads every identity again after Alice's vault already holds Bob's, so the identity
            // manager must hand back the vault's own object.
            run.plugin().getIdentityManager().loadAllIdentitiesAsync(null);
            run.run("wait 300", "tick 1");
            Identity inVault = identity(run, "Bob");
            assertSame(inVault, run.plugin().getIdentityManager().getIdentity(inVault.getId()).orElseThrow());
        }
    }

    /**
     * Finds Alice's vault identity by original player name and fails the test if none matches.
     */
    private static Identity identity(StandinRun run, String name) {
        return run.plugin().getCoreManager().getVaultManager().getVault(ALICE).getIdentities().stream()
                .filter(i -> i.getOriginalPlayerName().equals(name)).findFirst().orElseThrow();
    }
}
