package org.bukkit;

import java.util.regex.Pattern;

/** Stand-in for Bukkit's org.bukkit.ChatColor: the legacy colour codes and the helpers IdentityMimic calls. */
public enum ChatColor {
    DARK_RED('4'), DARK_PURPLE('5'),
    GRAY('7'), DARK_GRAY('8'), RED('c'),
    YELLOW('e'), MAGIC('k'), STRIKETHROUGH('m'),
    RESET('r');

    public static final char COLOR_CHAR = '\u00a7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** Removes all section-sign colour codes; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    /** Replaces altColorChar followed by a valid code with the section sign and the lower-case code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
