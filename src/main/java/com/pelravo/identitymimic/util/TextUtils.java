package com.pelravo.identitymimic.util;

import com.pelravo.identitymimic.IdentityMimic;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Text helpers: '&' colour codes, the plug-in's warning and notice chat lines, action bars,
 * centred chat lines, tier colours and remaining-time strings.
 */
public class TextUtils {

    private static final String DEFAULT_PREFIX = "&8[&d✦ IdentityMimic&8] &r";

    /** Half the width of the chat box in pixels; centred text is padded up to this point. */
    private static final int CHAT_CENTER_PX = 154;

    private TextUtils() {
    }

    /**
     * Translates '&' colour codes into the section-sign codes the client shows.
     */
    public static String color(String text) {
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Sends a red chat line with the plug-in prefix (refusals and errors).
     */
    public static void sendWarningMessage(Player player, String message) {
        player.sendMessage(color(prefix() + "&c" + message));
    }

    /**
     * Sends a green chat line with the plug-in prefix (confirmations and notices). Also used with
     * the console as sender.
     */
    public static void sendPremiumMessage(CommandSender sender, String message) {
        sender.sendMessage(color(prefix() + "&a" + message));
    }

    /**
     * Shows the text above the player's hot bar; it may hold '&' or section-sign codes.
     */
    @SuppressWarnings("deprecation")
    public static void sendActionBar(Player player, String text) {
        player.sendActionBar(color(text));
    }

    /**
     * Pads the text with leading spaces so that it shows centred in the chat box. Colour codes
     * take no room; bold characters are one pixel wider.
     */
    public static String centerText(String text) {
        if (text == null || text.isEmpty()) return "";
        String colored = color(text);

        int width = 0;
        boolean bold = false;
        for (int i = 0; i < colored.length(); i++) {
            char c = colored.charAt(i);
            if (c == ChatColor.COLOR_CHAR && i + 1 < colored.length()) {
                char code = Character.toLowerCase(colored.charAt(++i));
                if (code == 'l') {
                    bold = true;
                } else if (code == 'r' || "0123456789abcdef".indexOf(code) >= 0) {
                    bold = false;
                }
                continue;
            }
            width += charWidth(c) + (bold && c != ' ' ? 1 : 0) + 1;
        }

        int toPad = CHAT_CENTER_PX - width / 2;
        int spaceWidth = charWidth(' ') + 1;
        StringBuilder sb = new StringBuilder();
        for (int padded = 0; padded < toPad; padded += spaceWidth) {
            sb.append(' ');
        }
        return sb.append(colored).toString();
    }

    /**
     * Width in pixels of a character in the default font, without the one-pixel gap after it.
     */
    private static int charWidth(char c) {
        switch (c) {
            case 'i': case '!': case ',': case '.': case ':': case ';': case '|': case '\'':
                return 1;
            case 'l': case '`':
                return 2;
            case 'I': case 't': case '[': case ']': case ' ':
                return 3;
            case 'f': case 'k': case '<': case '>': case '(': case ')': case '{': case '}':
            case '*': case '"':
                return 4;
            case '@': case '~':
                return 6;
            default:
                return 5;
        }
    }

    /**
     * Returns the '&' colour code of a tier by its enum name (as in IdentityTier's display
     * names); white for an unknown name.
     */
    public static String getTierColor(String tierName) {
        if (tierName == null) return "&f";
        switch (tierName.toUpperCase()) {
            case "COMMON":
                return "&7";
            case "RARE":
                return "&3";
            case "ANCIENT":
                return "&6";
            case "CELESTIAL":
                return "&d";
            default:
                return "&f";
        }
    }

    /**
     * Formats a remaining time, e.g. "1h 30m", "4m 10s" or "45s"; "Expired" when not positive.
     */
    public static String formatDuration(long millis) {
        if (millis <= 0) return "Expired";
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }

    /**
     * The configured chat prefix, or the default one before the configuration is loaded.
     */
    private static String prefix() {
        IdentityMimic plugin = IdentityMimic.getInstance();
        if (plugin == null || plugin.getCoreManager() == null
                || plugin.getCoreManager().getConfigManager() == null) {
            return DEFAULT_PREFIX;
        }
        return plugin.getConfigManager().getPrefix();
    }
}
