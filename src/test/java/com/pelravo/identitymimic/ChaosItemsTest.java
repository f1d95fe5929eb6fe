/*
 * Drives a StandinRun script that buys five chaos items from the vault shop and right-clicks each
 * one, then checks the chat, boss bar, packet and item lines each use produces. Both tests share
 * buyAll. The first test disguises Alice and lowers her stability before the clicks, because
 * several items need a disguise. The second test checks that the refusals leave the items in the
 * hotbar.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.identity.Identity;

/**
 * The chaos items on right-click (Chaos Orb, Stability Anchor, Glitch Device, Reality Tear,
 * Signal Flare), bought in the vault's chaos shop; the anchor's gain outlasting the per-second
 * stability sync.
 */
class ChaosItemsTest {

    @TempDir
    Path dir;

    /** Alice buys the five items into hotbar slots 0 (orb), 1 (anchor), 2 (glitch), 3 (flare), 4 (tear). */
    private static void buyAll(StandinRun run) {
        // Level 100 is set before the vault opens so the purchases can go through. The 40 ticks
        // let the vault screen open before the slot clicks, and the final items listing shows the
        // last purchase landed in slot 4.
        run.expect(new String[] {"level Alice 100", "Alice: /identity vault", "tick 40", "click Alice 45",
            "click Alice 46", "click Alice 47", "click Alice 48", "click Alice 51", "items Alice"},
                "4 AMETHYST_SHARD \"✦ Reality Tear ✦\"");
    }

    @Test
    void eachChaosItemActsOnRightClickAndIsUsedUp() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Bob", "join Carol", "tick 10");
            run.disguise("Alice", "Notch");
            buyAll(run);
            Identity notch = run.plugin().getVaultManager().getVault(run.server().player("Alice").getUniqueId())
                    .getIdentities().get(0);
            // Stability is forced to 0.5 so the anchor's restore shows as 50% to 75%.
            notch.setStability(0.5);

            run.expect(new String[] {"tick 20", "hold Alice 0", "use Alice right"}, "Chaos Orb activated! Event: ");
            // The 40 ticks span at least one per-second stability sync, so the boss bar and the
            // assertion below show the sync did not overwrite the anchor's gain.
            run.expect(new String[] {"hold Alice 1", "use Alice right", "tick 40"},
                    "Stability restored! 50% → 75%", "[bossbar Alice] IDENTITY: Notch | Stability: 75%");
            assertTrue(notch.getStability() > 0.74, String.valueOf(notch.getStability()));

            List<String> lines = run.expect(new String[] {"hold Alice 2", "use Alice right", "tick 12"},
                    "Glitch Device activated! 3 illusions projected.", "display=|| Notch ||");
            // Bob gets three spawns, one per illusion, and after 200 more ticks each one is
            // destroyed again.
            assertEquals(3, StandinRun.grep(lines, "[packet Bob] SPAWN_ENTITY").size(), String.join("\n", lines));
            lines = run.run("tick 200");
            assertEquals(3, StandinRun.grep(lines, "[packet Bob] ENTITY_DESTROY").size(), String.join("\n", lines));

            run.expect(new String[] {"hold Alice 3", "use Alice right"}, "Fake death broadcasted!", "[chat Bob] Notch ");
            run.expect(new String[] {"hold Alice 4", "use Alice right"}, "Reality Tear activated! ",
                    "[chat Bob] ✦ Something feels... wrong", "[chat Carol] ✦ Something feels... wrong");

            lines = run.run("items Alice");
            // Only the held-slot line remains and no item is listed, so every item was consumed on
            // use.
            assertEquals(List.of("[items Alice] held 4"), lines);
        }
    }

    @Test
    void anchorAndFlareNeedADisguiseAndTheTearTwoOthersNearby() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Bob", "tick 10");
            buyAll(run);
            // Without a disguise, the anchor in slot 1 and the flare in slot 3 both refuse with
            // the same message.
            List<String> lines = run.run("hold Alice 1", "use Alice right", "hold Alice 3", "use Alice right");
            assertEquals(2, StandinRun.grep(lines, "You must be disguised to use this!").size(), String.join("\n", lines));
            // With only Bob online, the tear refuses for too few players. The listing still shows
            // slots 1, 3 and 4 filled, so refused uses consume nothing.
            run.expect(new String[] {"hold Alice 4", "use Alice right", "items Alice"},
                    "Not enough players nearby! Need 2+ within 30 blocks.", "1 END_CRYSTAL", "3 FIRE_CHARGE",
                    "4 AMETHYST_SHARD");
        }
    }
}
