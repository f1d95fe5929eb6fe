/*
 * Drives the plug-in by scripted player and console steps on an in-process server and checks the
 * printed chat and packet lines. Each test gets its own temporary data folder. The first test
 * follows NPCs from creation through a skin change, respawn, slaying, capture and a restart, and
 * the second checks every refusal of /npc.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NPC mimics through /npc (create, list, skin, respawn, remove), shown to a player who joins
 * later; a left click near one slays it into the vault, a right click captures its identity; NPCs
 * come back after a restart.
 */
class NpcTest {

    /** The Mojang stand-in's textures of Notch and jeb_ (base64 of {"timestamp":17000000000x0,...). */
    private static final String NOTCH_TEXTURES = "textures=eyJ0aW1lc3RhbXAiOjE3MDAwMDAwMDAwMDAs";
    /**
     * Only a prefix of each textures property is given, because expect matches any printed line
     * that contains the fragment.
     */
    private static final String JEB_TEXTURES = "textures=eyJ0aW1lc3RhbXAiOjE3MDAwMDAwMDEwMDAs";

    @TempDir
    Path dir;

    @Test
    void npcsAreManagedShownToLateJoinersSlainAndCaptured() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice op", "tick 10");
            run.expect(new String[] {"Alice: /npc create n1 Notch RARE", "wait 300", "tick 20", "Alice: /npc list"},
                    "Created NPC n1 (Notch, RARE) at 0 64 0", "[packet Alice] SPAWN_ENTITY id=-4000001",
                    "name=Notch " + NOTCH_TEXTURES, "n1 (skin: Notch, RARE, at 0 64 0)");
            // Bob joins after the spawn yet is sent the same id -4000001, so a late joiner gets
            // the existing entity rather than a new one.
            run.expect(new String[] {"join Bob", "tick 10"}, "[packet Bob] PLAYER_INFO", "name=Notch " + NOTCH_TEXTURES,
                    "[packet Bob] SPAWN_ENTITY id=-4000001");
            // Viewers see a skin change as a destroy followed by a fresh spawn, and each new spawn
            // in this test takes the next id: -4000003 after the respawn and -4000004 for n2.
            run.expect(new String[] {"Alice: /npc skin n1 jeb_", "wait 300", "tick 20"},
                    "NPC n1 now wears the skin of jeb_", "[packet Bob] ENTITY_DESTROY [-4000001]",
                    "[packet Bob] PLAYER_INFO", "name=jeb_ " + JEB_TEXTURES, "[packet Bob] SPAWN_ENTITY id=-4000002");
            run.expect(new String[] {"Alice: /npc respawn n1", "tick 20"}, "Respawned NPC n1",
                    "[packet Bob] ENTITY_DESTROY [-4000002]", "[packet Bob] SPAWN_ENTITY id=-4000003");

            // By now n1 wears jeb_'s skin, so slaying it files jeb_, not Notch, in Alice's vault.
            run.expect(new String[] {"use Alice left", "wait 300", "tick 1"}, "[packet Bob] ENTITY_DESTROY [-4000003]",
                    "You have slain jeb_ and harvested their identity!");
            // n2 is created without a tier and is captured as COMMON, so COMMON is the default
            // tier.
            run.expect(new String[] {"Alice: /npc create n2 Dinnerbone", "wait 300", "tick 20", "use Bob right",
                "wait 300", "tick 1"}, "[chat Bob] [✦ IdentityMimic] You have captured the identity of Dinnerbone (COMMON)!");
            assertEquals(List.of("jeb_"), names(run, "Alice"));
            assertEquals(List.of("Dinnerbone"), names(run, "Bob"));

            // The empty list also shows that the slain n1 no longer exists.
            run.expect(new String[] {"Alice: /npc remove n2", "Alice: /npc list"},
                    "Removed NPC n2", "[packet Bob] ENTITY_DESTROY [-4000004]", "[chat Alice] [✦ IdentityMimic] No NPCs.");

            run.run("Alice: /npc create guard Notch RARE", "wait 300", "tick 20");
            run.stop();
            run.restart(true);
            // Reading the saved NPC back must not log any SEVERE line.
            assertEquals(List.of(), StandinRun.grep(run.server().lines(), "SEVERE"));
            run.expect(new String[] {"join Alice op", "tick 10", "Alice: /npc list"}, "[packet Alice] PLAYER_INFO",
                    "name=Notch " + NOTCH_TEXTURES, "[packet Alice] SPAWN_ENTITY", "guard (skin: Notch, RARE, at 0 64 0)");
        }
    }

    @Test
    void npcCommandRefusesNonOpsConsoleCreateDuplicatesAndUnknownIds() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice op", "join Bob", "tick 10", "Alice: /npc create n1 Notch", "wait 300", "tick 20");
            // The console step has no "Name:" prefix, so it is refused as a non-player. The second
            // create reuses id n1, and MYTHIC is not one of the four tiers.
            List<String> lines = run.run("Bob: /npc list", "npc create n2 Notch", "Alice: /npc create n1 jeb_",
                    "Alice: /npc create n3 jeb_ MYTHIC", "Alice: /npc remove nope", "Alice: /npc skin nope jeb_",
                    "Alice: /npc respawn nope");
            for (String fragment : List.of("[chat Bob] I'm sorry, but you do not have permission",
                    "This command can only be used by players!", "An NPC with id 'n1' already exists!",
                    "Invalid tier! Valid tiers: COMMON, RARE, ANCIENT, CELESTIAL")) {
                assertTrue(lines.stream().anyMatch(l -> l.contains(fragment)), fragment + " in:\n" + String.join("\n", lines));
            }
            // Remove, skin and respawn each report the unknown id, which gives exactly three
            // lines.
            assertEquals(3, StandinRun.grep(lines, "No NPC with id 'nope'!").size(), String.join("\n", lines));
            // None of the refused creates may leave an NPC behind.
            assertEquals(1, run.plugin().getCoreManager().getNpcManager().getAllNpcs().size());
        }
    }

    private static List<String> names(StandinRun run, String owner) {
        return run.plugin().getVaultManager().getVault(run.server().player(owner).getUniqueId()).getIdentities()
                .stream().map(i -> i.getOriginalPlayerName()).toList();
    }
}
