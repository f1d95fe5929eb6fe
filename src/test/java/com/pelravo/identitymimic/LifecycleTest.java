/*
 * Runs a disguise over simulated time: quitting and rejoining, the per-second changes to
 * stability, heat and energy shown in the boss bar, passive perks that earn mastery XP, combat
 * tags and channel interrupts, and the slow timers for identity decay, skin eviction and expiry.
 * Helpers return a player's UUID, the vault identity taken from a given source, and the last
 * output line that contains a fragment. Start options pin the fake-leave delays where a test
 * depends on them.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.skin.SkinCache;
import com.pelravo.identitymimic.skin.SkinData;

/**
 * A disguise over time: quit and rejoin; stability, heat, soul bar, energy; passive perks and
 * mastery; combat tag and channel interrupts; CoreManager timers.
 */
class LifecycleTest {

    @TempDir
    Path dir;

    private static UUID uuid(StandinRun run, String name) {
        return run.server().player(name).getUniqueId();
    }

    private static Identity identity(StandinRun run, String owner, String source) {
        // Returns the first identity in the owner's vault whose source name matches; orElseThrow
        // fails the test if there is none.
        return run.plugin().getVaultManager().getVault(uuid(run, owner)).getIdentities().stream()
                .filter(i -> i.getOriginalPlayerName().equals(source)).findFirst().orElseThrow();
    }

    private static String line(List<String> lines, String fragment) {
        List<String> found = StandinRun.grep(lines, fragment);
        assertFalse(found.isEmpty(), "no line contains \"" + fragment + "\" in:\n" + String.join("\n", lines));
        // The last match is returned, so the newest reading wins when a line repeats; with no
        // match the test fails and shows the whole output.
        return found.get(found.size() - 1);
    }

    @Test
    void quitWhileDisguisedKeepsTheDisguiseAndProgressAndRejoinReappliesIt() throws Exception {
        // The pinned leave delays fix when the fake leaves of the real name and the alias could
        // fire during this test.
        try (StandinRun run = StandinRun.start(dir, "disguise.mechanics.join-leave-illusion.leave-delay-min=100",
                "disguise.mechanics.join-leave-illusion.leave-delay-max=100",
                "disguise.mechanics.join-leave-illusion.leave-delay-after-stop-min=300",
                "disguise.mechanics.join-leave-illusion.leave-delay-after-stop-max=300")) {
            // Energy is set to 40 so the stats line captured next has a distinct value to match
            // after the rejoin.
            run.run("join Alice op", "join Bob", "tick 10", "Alice: /identity energy Alice 40");
            run.disguise("Alice", "Notch");
            String energy = line(run.run("Alice: /identity stats"), "Energy:");
            UUID alice = uuid(run, "Alice");

            // Over 2100 ticks offline, Bob sees exactly one leave under the real name and none for
            // the alias, and the disguise stays registered.
            List<String> lines = run.run("quit Alice", "tick 2100");
            assertEquals(1, StandinRun.grep(lines, "[chat Bob] Alice left the game").size(), String.join("\n", lines));
            assertTrue(StandinRun.grep(lines, "Notch left the game").isEmpty(), String.join("\n", lines));
            assertTrue(run.plugin().getDisguiseManager().isDisguised(alice));

            // Rejoining restores the saved energy line and the alias profile, without a fresh fake
            // join.
            lines = run.expect(new String[] {"join Alice", "Alice: /identity stats", "tick 5", "state Alice"},
                    energy, "profile=Notch", "Notch (Tier: RARE");
            assertTrue(StandinRun.grep(lines, "[chat Bob] Notch joined the game").isEmpty(), String.join("\n", lines));
        }
    }

    @Test
    void disguiseDecaysAndCoolsEachSecondShowsTheSoulBarAndEnergyDrainsBreaksAndRegenerates() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice op", "tick 10");
            run.disguise("Alice", "Notch");
            Identity notch = identity(run, "Alice", "Notch");
            double stability = notch.getStability();
            // Over 100 ticks, heat set to 50 cools to 49, stability shows 99% and energy drains to
            // 99.
            run.expect(new String[] {"Alice: /identity debug setheat Alice 50", "tick 100",
                "Alice: /identity debug getheat Alice", "Alice: /identity stats"},
                    "[bossbar Alice] IDENTITY: Notch | Stability: 99% | Heat: 49%", "[chat Alice] 49.0",
                    "Energy: 99/100");
            assertTrue(notch.getStability() < stability);

            // Energy of 0.05 runs out within 20 ticks, and the boss bar is then hidden.
            run.expect(new String[] {"Alice: /identity energy Alice 0.05", "tick 20"},
                    "Identity energy depleted completely!", "[bossbar Alice] IDENTITY: Notch | Stability: 99% | Heat: 49% hidden");
            // Starting from 10, energy regenerates to 11 within 40 ticks.
            run.expect(new String[] {"Alice: /identity energy Alice 10", "tick 40", "Alice: /identity stats"},
                    "Energy: 11/100");
        }
    }

    @Test
    void stabilityAtZeroBreaksTheDisguise() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice op", "join Carol", "join Bob", "tick 10");
            run.disguise("Alice", "Notch");
            run.sendToOtherWorld("Carol");
            // Stability of 0.0005 reaches zero within the 30 ticks. Bob, in the same world, sees
            // the reveal, while Carol has been moved away.
            identity(run, "Alice", "Notch").setStability(0.0005);
            run.expect(new String[] {"tick 30"}, "IDENTITY SHATTERED", "[chat Bob] ⚠ Notch was revealed as Alice!",
                    "[title Alice] ⚠ EXPOSED ⚠");
            assertFalse(run.plugin().getDisguiseManager().isDisguised(uuid(run, "Alice")));
        }
    }

    @Test
    void passivePerksFireOnSprintAndNearFatalDamageAndGiveMasteryXp() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // Level 100 and the four vault clicks prepare the perks before the equip. The wait
            // lets the given identity arrive before the vault opens.
            run.run("join Alice op", "tick 10", "identity give Alice Notch RARE", "wait 200", "level Alice 100",
                    "Alice: /identity vault", "tick 40", "click Alice 10", "tick 1", "click Alice 22", "tick 1",
                    "click Alice 28", "tick 1", "click Alice 32", "tick 1",
                    "Alice: /identity equip Notch", "tick 60");
            // Sprinting fires a speed perk and grants 2 mastery XP.
            run.expect(new String[] {"sprint Alice on", "state Alice"},
                    "Identity Mastery: +2 XP", "SPEED:2:");
            Identity notch = identity(run, "Alice", "Notch");
            // Stability is lowered and left to sync for 20 ticks before the baseline is read.
            notch.setStability(0.5);
            run.run("tick 20");
            double stability = notch.getStability();
            // A near-fatal hit of 17 is caught by the shield, which grants 15 XP and costs under
            // 0.02 stability, bringing mastery to 2 + 15 = 17.
            run.expect(new String[] {"damage Alice 17 ENTITY_ATTACK", "state Alice"},
                    "Soul Shield: Ritual bond prevented fatal shock", "Identity Mastery: +15 XP", "ABSORPTION");
            assertTrue(notch.getStability() > stability - 0.02, notch.getStability() + " after " + stability);
            assertEquals(17, identity(run, "Alice", "Notch").getMasteryXP());
        }
    }

    @Test
    void combatTagBlocksTransformingAndDamageOrABlockClickInterruptsTheChannel() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Bob", "join Carol", "tick 10", "identity give Alice Notch COMMON",
                    "identity give Bob Notch COMMON", "identity give Carol Notch COMMON", "wait 200");
            // Any damage tags Alice as in combat, so her equip is refused.
            run.expect(new String[] {"damage Alice 1 ENTITY_ATTACK", "Alice: /identity equip Notch"},
                    "[chat Alice] [✦ IdentityMimic] You cannot transform while in combat!");
            // Fall damage ten ticks into Bob's channel breaks it.
            run.expect(new String[] {"Bob: /identity equip Notch", "tick 10", "damage Bob 1 FALL"},
                    "[actionbar Bob] Focus broken: Pain detected.");
            // A right-click on a block breaks Carol's channel, and the 60 ticks show it does not
            // complete anyway.
            run.expect(new String[] {"Carol: /identity equip Notch", "tick 10", "use Carol right block", "tick 60"},
                    "[actionbar Carol] Focus broken: Distraction.");
            DisguiseManager dm = run.plugin().getDisguiseManager();
            for (String name : List.of("Alice", "Bob", "Carol")) {
                // None of the three ends up disguised or still channelling.
                assertFalse(dm.isDisguised(uuid(run, name)) || dm.isChanneling(uuid(run, name)), name);
            }
        }
    }

    @Test
    void timersDecayIdentitiesEachMinuteBreakExpiredDisguisesAndEvictStaleSkins() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice op", "tick 10", "identity give Alice Notch COMMON", "wait 200");
            Identity notch = identity(run, "Alice", "Notch");
            // After 1100 ticks stability is untouched, and by 1200 ticks it has lost 0.005, one
            // step of the per-minute decay.
            run.run("tick 1100");
            assertEquals(1.0, notch.getStability());
            run.run("tick 100");
            assertEquals(0.995, notch.getStability(), 1e-9);

            SkinCache skins = run.plugin().getIdentityManager().getSkinResolver().getCache();
            SkinData notchSkin = skins.get("Notch").orElseThrow();
            // fetchedAt is set to 0 by reflection, so the eviction timer treats the skin as
            // expired.
            Field fetchedAt = SkinData.class.getDeclaredField("fetchedAt");
            fetchedAt.setAccessible(true);
            fetchedAt.setLong(notchSkin, 0L);
            int before = skins.size();
            // The 72000 ticks cover the eviction timer's period, and exactly that one entry is
            // removed.
            run.run("tick 72000", "wait 200");
            assertEquals(before - 1, skins.size());

            run.run("Alice: /identity equip Notch", "tick 60");
            // An expiry time in the past makes the next timer pass end the disguise.
            notch.setExpiryTime(System.currentTimeMillis() - 1);
            run.expect(new String[] {"tick 20"}, "Identity essence dissipated.");
            assertFalse(run.plugin().getDisguiseManager().isDisguised(uuid(run, "Alice")));
        }
    }
}
