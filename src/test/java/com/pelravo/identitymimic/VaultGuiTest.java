/*
 * Drives the identity vault and its follow-up menus by clicking slot numbers, then checks the
 * printed inventory, chat and state lines. Every test starts with Bob's RARE identity in Alice's
 * vault, and some results are also read back through the plug-in's managers.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.identity.Identity;

/**
 * The vault GUI (heads, status, chaos shop), assuming an identity through confirmation and
 * ritual, abort and perk upgrades, shattering a head, breaking the disguise, the chaos shop.
 */
class VaultGuiTest {

    /**
     * Offline-mode UUID of Alice, for reading her vault directly.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    private static String[] steps(String... steps) {
        return steps;
    }

    /**
     * Returns a started run that the caller must close; Bob's identity is the only one, so his
     * head sits at slot 10.
     */
    private static StandinRun startWithBobInAlicesVault(Path dir) throws Exception {
        StandinRun run = StandinRun.start(dir);
        run.run("join Alice", "join Bob", "identity give Alice Bob RARE");
        return run;
    }

    private static Identity bobIn(StandinRun run) {
        return run.plugin().getCoreManager().getVaultManager().getVault(ALICE).getIdentityByName("Bob").orElseThrow();
    }

    @Test
    void vaultShowsIdentityHeadsHumanFormAndChaosShop() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            // The vault has 54 slots: heads start at slot 10, human form is at 4, the chaos orb at
            // 45, the signal flare at 48 and the break button at 49.
            run.expect(steps("Alice: /identity vault", "tick 20", "inv Alice"),
                    "[inventory Alice] open \"✦ Identity Vault ✦\" 54",
                    "[inv Alice] 10 PLAYER_HEAD \"Bob\" | Identity Shard |  | Tier: RARE | Stability: ██████████ 100%",
                    "▶ CLICK TO TRANSFORM | ▶ SHIFT-CLICK TO SHATTER",
                    "[inv Alice] 4 NETHER_STAR \"HUMAN FORM\"",
                    "[inv Alice] 49 GRAY_DYE \"Break Ritual\"",
                    "[inv Alice] 45 ENDER_EYE \"✦ Chaos Orb ✦\"",
                    "[inv Alice] 48 FIRE_CHARGE \"✦ Signal Flare ✦\"");
        }
    }

    @Test
    void headClickConfirmationAndRitualDisguiseAsTheIdentity() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            // Carol joins to observe the packets and messages other players receive about Alice's
            // disguise.
            run.run("join Carol", "quit Bob", "Alice: /identity vault", "tick 20");
            // Clicking a head opens the 27-slot confirmation, whose slot 11 starts the ritual.
            run.expect(steps("click Alice 10", "tick 1", "inv Alice"),
                    "[inventory Alice] open \"✦ Final Warning ✦\" 27",
                    "[inv Alice] 11 SOUL_LANTERN \"INITIATE RITUAL\"");
            run.expect(steps("click Alice 11", "tick 2"),
                    "[bossbar Alice] ✦ RITUAL OF ASSUMPTION ✦", "[actionbar Alice] ASSUMING: Bob");
            // Once the ritual ends, other players see Alice as Bob: a player-info entry with Bob's
            // name and textures, a team named after Bob, and a join message for Bob.
            run.expect(steps("tick 200", "state Alice"),
                    "[chat Alice] [✦ IdentityMimic] You are now disguised as Bob!",
                    "[packet Carol] PLAYER_INFO [ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, "
                            + "UPDATE_DISPLAY_NAME] " + ALICE + " name=Bob textures=ey",
                    "[packet Carol] SCOREBOARD_TEAM im_d_Bob CREATE display=Bob",
                    "[chat Carol] Bob joined the game",
                    "[state Alice] name=Bob display=Bob list=Bob profile=Bob");
            assertTrue(run.plugin().getCoreManager().getDisguiseManager().isDisguised(ALICE));
        }
    }

    @Test
    void abortReturnsToVaultAndUpgradeBuysPerkForLevels() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            run.run("Alice: /identity vault", "tick 20", "click Alice 10", "tick 1");
            // Slot 15 of the confirmation aborts and reopens the vault.
            run.expect(steps("click Alice 15", "tick 20", "inv Alice"),
                    "[inventory Alice] open \"✦ Identity Vault ✦\" 54", "[inv Alice] 10 PLAYER_HEAD \"Bob\"");
            // Slot 22 of the confirmation opens the 45-slot perk menu.
            run.expect(steps("click Alice 10", "tick 1", "click Alice 22", "tick 1"),
                    "[inventory Alice] open \"✦ Upgrade Shard Perks ✦\" 45");
            // With 30 levels, the first meditation rank costs 15 and leaves level=15; rank 1 gives
            // 9% slower decay, and the next rank costs 30.
            run.expect(steps("level Alice 30", "click Alice 10", "tick 1", "inv Alice", "state Alice"),
                    "UPGRADED! Enhanced meditation rate to Rank 1 (-15 XP Levels)!",
                    "[inv Alice] 10 ANVIL \"Meditation Decay Reduction\"",
                    "Current Rank: Level 1/10 | Effect: 9% slower stability decay | Upgrade Cost: 30 XP Levels",
                    "level=15");
            assertEquals(1, bobIn(run).getUpgradeLevel("meditation_rate"));
        }
    }

    @Test
    void shiftClickShattersTheIdentity() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            run.run("Alice: /identity vault", "tick 20");
            List<String> lines = run.expect(steps("click Alice 10 shift", "tick 20", "inv Alice",
                    "Alice: /identity info Bob"),
                    "Identity shard for Bob has been shattered.",
                    "[inventory Alice] open \"✦ Identity Vault ✦\" 54",
                    "You don't own an identity named 'Bob'!");
            // Once Bob's shard is gone, the reopened vault must show no head at all.
            assertTrue(StandinRun.grep(lines, "PLAYER_HEAD").isEmpty(), String.join("\n", lines));
        }
    }

    @Test
    void slot49BreaksTheCurrentDisguise() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            // The disguise is applied through the command rather than the GUI, so only slot 49 is
            // under test.
            run.run("Alice: /identity equip Bob", "tick 200", "Alice: /identity vault", "tick 20");
            run.expect(steps("click Alice 49", "state Alice"),
                    "[Ritual] The identity bond has been shattered.",
                    "[inventory Alice] close",
                    "[state Alice] name=Alice display=Alice");
            assertFalse(run.plugin().getCoreManager().getDisguiseManager().isDisguised(ALICE));
        }
    }

    @Test
    void chaosShopSellsItemForLevels() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            run.run("level Alice 6", "Alice: /identity vault", "tick 20");
            // The flare costs 5 levels, so starting at level 6 leaves level=1.
            run.expect(steps("click Alice 48", "items Alice", "state Alice"),
                    "Purchased SIGNAL FLARE for 5 XP Levels!",
                    "FIRE_CHARGE",
                    "\"✦ Signal Flare ✦\"",
                    "level=1");
        }
    }

    @Test
    void purchasesWithoutEnoughLevelsAreRefused() throws Exception {
        try (StandinRun run = startWithBobInAlicesVault(dir)) {
            run.run("Alice: /identity vault", "tick 20");
            // Alice never gained levels, so the flare is refused and no FIRE_CHARGE reaches her
            // items.
            List<String> lines = run.expect(steps("click Alice 48", "items Alice"),
                    "You need 5 XP Levels to purchase this!");
            assertTrue(StandinRun.grep(lines, "FIRE_CHARGE").isEmpty(), String.join("\n", lines));
            run.run("click Alice 10", "tick 1", "click Alice 22", "tick 1");
            // The meditation upgrade needs 15 levels, and the refusal must leave its rank at 0.
            run.expect(steps("click Alice 10"), "You need 15 XP Levels to purchase this upgrade!");
            assertEquals(0, bobIn(run).getUpgradeLevel("meditation_rate"));
        }
    }
}
