package com.pelravo.identitymimic.core;

import com.pelravo.identitymimic.IdentityMimic;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Debug logging utility with formatted console output
 * Only logs to console when debug mode is enabled
 */
public class DebugLogger {

    /**
     * All state is static and shared by the whole plugin. Until initialize() runs, debug output is
     * off.
     */
    private static boolean enabled = false;
    private static IdentityMimic plugin;

    /**
     * Initialize the logger with plugin instance and debug state
     * @param instance Plugin instance
     * @param isEnabled Whether debug mode is enabled
     */
    public static void initialize(IdentityMimic instance, boolean isEnabled) {
        plugin = instance;
        enabled = isEnabled;
    }

    /**
     * Enable or disable debug logging
     * @param isEnabled New enabled state
     */
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /**
     * Check if debug logging is enabled
     * @return Enabled state
     */
    public static boolean isEnabled() {
        return enabled;
    }

    // Log capture fields
    private static final List<String> capturedLogs = new ArrayList<>();
    /**
     * Capturing is independent of the enabled flag. Lines are captured even while console output
     * is off.
     */
    private static boolean capturing = false;

    public static void startCapturing() {
        // Starting a capture discards whatever a previous capture collected.
        capturedLogs.clear();
        capturing = true;
    }

    public static List<String> stopCapturing() {
        capturing = false;
        // A copy is returned, so later captures do not change the caller's list. The buffer itself
        // is emptied only on the next start.
        return new ArrayList<>(capturedLogs);
    }

    /**
     * Log a debug message with category
     * Format: [IM-DEBUG] [CATEGORY] message
     * @param category Log category (e.g. TRIGGER, CONDITION, ACTION)
     * @param message Message to log
     */
    public static void log(String category, String message) {
        // Captured lines keep only category and message, with no prefix and no color translation.
        if (capturing) {
            capturedLogs.add("[" + category + "] " + message);
        }

        if (!enabled) {
            return;
        }

        // Format: [IM-DEBUG] [CATEGORY] message
        String prefix = "§8[§dIM-DEBUG§8] §7[§e" + category + "§7] ";
        // Every '&' becomes '§', including ampersands meant literally in the message.
        Bukkit.getConsoleSender().sendMessage(prefix + message.replace("&", "§")); // Translate color codes for console
    }

    /**
     * Log general/info message
     * @param message Message to log
     */
    public static void info(String message) {
        log("INFO", message);
    }

    /**
     * Log a trigger event
     * Format: [IM-DEBUG] [TRIGGER] <type> fired by <actor>
     * @param type Trigger type (e.g., "PLAYER_COMMAND")
     * @param actor Actor that triggered it (e.g., player name)
     */
    public static void trigger(String type, String actor) {
        log("TRIGGER", "§f" + type + " §7fired by §a" + actor);
    }

    /**
     * Log a condition evaluation
     * Format: [IM-DEBUG] [CONDITION] cmd.startsWith('/is ') -> TRUE
     * @param expr Expression string
     * @param result Evaluation result
     */
    public static void condition(String expr, boolean result) {
        log("CONDITION", "§f" + expr + " §7-> " + (result ? "§aTRUE" : "§cFALSE"));
    }

    /**
     * Log target resolution
     * Format: [IM-DEBUG] [TARGET] PLAYERS_ON_ISLAND resolved to 3 players
     * @param type Target type description
     * @param count Number of players resolved
     */
    public static void target(String type, int count) {
        log("TARGET", "§f" + type + " §7resolved to §b" + count + " §7players");
    }

    /**
     * Log action execution
     * Format: [IM-DEBUG] [ACTION] Executing <name> on <target>
     * @param name Action name
     * @param target Target description
     */
    public static void action(String name, String target) {
        log("ACTION", "§7Executing §f" + name + " §7on §a" + target);
    }

    /**
     * Log ability activation
     * @param name Ability name
     * @param player Player name
     */
    public static void ability(String name, String player) {
        log("ABILITY", "§a" + player + " §7activated §f" + name);
    }

    /**
     * Log error
     * Format: [IM-DEBUG] [CATEGORY] [ERROR] message
     * @param category Error category
     * @param message Error message
     */
    public static void error(String category, String message) {
        // Errors share the normal path. They appear on the console only in debug mode, but they
        // are always captured while capturing is on.
        log(category, "§c[ERROR] " + message);
    }
}
