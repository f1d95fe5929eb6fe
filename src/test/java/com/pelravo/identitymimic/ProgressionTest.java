/*
 * Checks how kills and definitions shape identities and player progress: the kill reward and its
 * cooldown, identities.yml entries read at start-up or after a reload, and XP awards with
 * level-ups. State is either set directly through the plug-in's managers before a step or read
 * back from them afterwards.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.identity.Identity;

/**
 * A PvP kill gives, refreshes or (too soon) refuses the victim's identity; identities.yml
 * definitions applied when an identity is created; XP awards and level-ups.
 */
class ProgressionTest {

    /**
     * Offline-mode UUID of Alice, used to reach her vault and progress data.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    /**
     * Turns an inline list of steps into the array that expect takes as its first argument.
     */
    private static String[] steps(String... steps) {
        return steps;
    }

    private static Identity identityOf(StandinRun run, String name) {
        return run.plugin().getCoreManager().getVaultManager().getVault(ALICE).getIdentityByName(name).orElseThrow();
    }

    @Test
    void killGivesIdentityRepeatKillRefreshesAndTooSoonIsRefused() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Bob");
            run.expect(steps("kill Bob Alice", "wait 300", "tick 2", "Alice: /identity info Bob"),
                    "[chat Alice] [✦ IdentityMimic] You've obtained the identity of Bob!",
                    "[chat Alice] ✦ Identity: Bob");
            // Lowering stability to half lets the next kill's refresh show up as 100% again.
            identityOf(run, "Bob").setStability(0.5);
            run.expect(steps("kill Bob Alice", "wait 300", "Alice: /identity info Bob"),
                    "You've refreshed the stability and duration of Bob's identity!",
                    "✦ Stability: 100%");
            identityOf(run, "Bob").setStability(0.5);
            // The third kill, right after the refresh, is refused with a cooldown, and stability
            // stays at 50%.
            run.expect(steps("kill Bob Alice", "wait 300", "Alice: /identity info Bob"),
                    "You killed Bob too recently! Cooldown: 9m",
                    "✦ Stability: 50%");
        }
    }

    @Test
    void definitionFromIdentitiesYmlIsAppliedOnCreation() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/IdentityMimic"));
        // Written before start so the definition is present at start-up; the key bob matches Bob.
        Files.writeString(folder.resolve("identities.yml"), "identities:\n"
                + "  bob:\n"
                + "    display_name: Bob the Mimic\n"
                + "    skin_target: Bob\n"
                + "    duration: 600\n"
                + "    stability_decay: 2.0\n"
                + "    abilities: [void_blink, shadow_veil]\n");
        try (StandinRun run = StandinRun.start(dir)) {
            run.expect(steps("join Alice", "join Bob", "identity give Alice Bob COMMON", "Alice: /identity info Bob"),
                    "✦ Time Left: ", "✦ Abilities: void_blink, shadow_veil");
            long left = identityOf(run, "Bob").getExpiryTime() - System.currentTimeMillis();
            // A duration of 600 gives an expiry 600,000 ms after creation, and the lower bound
            // allows up to 10 seconds of elapsed test time.
            assertTrue(left > 590_000 && left <= 600_000, "time left " + left);
            assertEquals("Bob the Mimic", identityOf(run, "Bob").getCustomDisplayName());
        }
    }

    @Test
    void reloadedDefinitionMatchesByDisplayName() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // Only TRUNCATE_EXISTING is given, so the file must already exist in the data folder
            // after start. Here the key carol_def does not match Carol; only display_name does.
            Files.writeString(run.dataFolder().resolve("identities.yml"), "identities:\n"
                    + "  carol_def:\n"
                    + "    display_name: Carol\n"
                    + "    skin_target: Carol\n"
                    + "    duration: 120\n"
                    + "    abilities: [royal_decree]\n", StandardOpenOption.TRUNCATE_EXISTING);
            // The reload picks up the new file, and 120 seconds less the elapsed wait displays as
            // 1m.
            run.expect(steps("identity reload", "join Alice", "join Carol", "identity give Alice Carol COMMON",
                    "wait 20", "Alice: /identity info Carol"),
                    "✦ Time Left: 1m", "✦ Abilities: royal_decree");
        }
    }

    @Test
    void xpAwardShowsActionBarAndLevelUpLines() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Bob");
            // 980 plus the 50 XP kill award is 1030; the level-up leaves 30, shown as 30/2000.
            run.plugin().getCoreManager().getPlayerDataManager().getPlayerData(ALICE).setCurrentXP(980);
            run.expect(steps("kill Bob Alice", "wait 300", "tick 2", "Alice: /identity stats"),
                    "[actionbar Alice] + 50 XP (Identity Gained: Bob)",
                    "LEVEL UP!",
                    "You have reached Level 2!",
                    "Stability Bonus: +2.0%",
                    "Heat Reduction: +1%",
                    "[sound Alice] ENTITY_PLAYER_LEVELUP",
                    "✦ Level: 2",
                    "✦ XP: 30/2000");
        }
    }

    @Test
    void levelUpToAMultipleOfFiveUnlocksAVaultSlot() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Bob");
            run.plugin().getCoreManager().getPlayerDataManager().getPlayerData(ALICE).setLevel(4);
            // At level 4, 3990 plus the 50 XP award crosses into level 5, a multiple of five,
            // which unlocks a vault slot.
            run.plugin().getCoreManager().getPlayerDataManager().getPlayerData(ALICE).setCurrentXP(3990);
            run.expect(steps("kill Bob Alice", "wait 300", "tick 2"),
                    "You have reached Level 5!", "+1 Vault Slot Unlocked!");
        }
    }
}
