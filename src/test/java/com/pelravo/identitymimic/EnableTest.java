/*
 * Starts the plug-in through StandinRun and checks three things. Enabling copies each config file
 * and the database into the data folder, logs its ready line and answers a player command. A
 * restart with false leaves the plug-in disabled with no core manager.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enabling on the host, and the refusal without ProtocolLib. */
class EnableTest {

    @TempDir
    Path dir;

    @Test
    void enableCopiesConfigsCreatesDatabaseAndGoesLive() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            for (String file : List.of("config.yml", "identities.yml", "gui.yml", "messages.yml",
                    "abilities.yml", "triggers.yml", "items.yml", "events.yml", "identities.db")) {
                // The missing file's name becomes the failure message.
                assertTrue(run.exists(file), file);
            }
            assertTrue(run.plugin().isEnabled());
            assertTrue(run.server().lines().stream().anyMatch(l -> l.contains("READY TO CHAOS")));
            assertTrue(run.plugin().getCoreManager().getDisguiseManager() != null);
            run.expect(new String[] {"join Alice", "Alice: /identity stats"}, "[chat Alice] ✦ Level: 1");
        }
    }

    @Test
    void withoutProtocolLibThePluginDisablesItself() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.stop();
            // Per the test name, restart(false) comes up without ProtocolLib, and enabling then
            // ends before any core manager is set.
            run.restart(false);
            assertFalse(run.plugin().isEnabled());
            assertNull(run.plugin().getCoreManager());
        }
    }
}
