/*
 * Relays chat, achievement, death, join and leave messages to Discord through DiscordSRV, showing
 * a disguised player's alias and fake UUID in place of their real identity. initialize subscribes
 * this object to DiscordSRV's event bus only when that plugin is enabled, and the enabled flag
 * then gates every sender and lookup. For a player whose disguise session is ACTIVE, chat events
 * are cancelled and re-posted as plain text under the alias, while achievement and death texts are
 * rewritten in place. Fake join and leave announcements pick a channel through a fallback chain,
 * read DiscordSRV's own message config, and try webhook, then embed, then plain text.
 */
package com.pelravo.identitymimic.integration;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseState;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.AchievementMessagePreProcessEvent;
import github.scarsz.discordsrv.api.events.DeathMessagePreProcessEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Hook for DiscordSRV integration.
 */
public class DiscordSRVHook {

    /**
     * Supplies the logger, the debug flag from the config manager, and the disguise manager
     * reached through the core manager.
     */
    private final IdentityMimic plugin;
    /**
     * Set only by initialize; while false, sendToDiscord, the channel lookups, getMessagesConfig
     * and both fake announcement senders return without touching DiscordSRV.
     */
    private boolean enabled = false;

    public DiscordSRVHook(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // Must run before any event handler can fire, since the @Subscribe methods are only
        // invoked after subscribe registers this instance.
        if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            enabled = true;
            DiscordSRV.api.subscribe(this);
            plugin.getLogger().info("§a✓ DiscordSRV integration enabled — Social deception bridged.");
        }
    }

    public void shutdown() {
        // Unsubscribes only when initialize actually subscribed.
        if (enabled) {
            DiscordSRV.api.unsubscribe(this);
        }
    }

    /**
     * Sends a message to the Discord main channel.
     */
    public void sendToDiscord(String message) {
        // Silently drops the message when DiscordSRV was not found.
        if (!enabled) return;
        try {
            TextChannel channel = DiscordSRV.getPlugin().getMainTextChannel();
            if (channel != null) {
                // Minecraft § colour codes would show up literally in Discord, so they are
                // stripped before sending.
                DiscordUtil.sendMessage(channel, ChatColor.stripColor(message));
            }
        } catch (Exception e) {
            // Send failures are swallowed; they are only logged when debug mode is on, so callers
            // never see an exception.
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[DISCORD] Failed to send message: " + e.getMessage());
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Subscribe
    public void onGameChatMessagePreProcess(GameChatMessagePreProcessEvent event) {
        // A null player leaves nothing to look up, and the event passes through unchanged.
        Player player = event.getPlayer();
        if (player == null) return;

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        // Cheap guard before the session lookup; if no session is present the ifPresent body never
        // runs and the real-name message is relayed as usual.
        if (dm == null || !dm.isDisguised(player.getUniqueId())) return;

        dm.getSession(player.getUniqueId()).ifPresent(session -> {
            // Only the ACTIVE state triggers spoofing; any other state lets DiscordSRV send the
            // original message with the real name.
            if (session.getState() == DisguiseState.ACTIVE) {
                // Cancel the event so the real name doesn't leak
                event.setCancelled(true);

                // Construct the fake message manually
                String cleanMessage = ChatColor.stripColor(event.getMessage());
                // Example: message "§ahello" from a player disguised as "Bob" becomes "**Bob**:
                // hello", and it always goes to the main text channel through sendToDiscord,
                // regardless of which channel the original event targeted.
                String spoofedName = ChatColor.stripColor(session.getDisguisedName());

                // Simple format: **Alias**: Message
                String discordMessage = "**" + spoofedName + "**: " + cleanMessage;

                sendToDiscord(discordMessage);
            }
        });
    }

    /**
     * Gets the join channel for DiscordSRV messages.
     * Tries: join channel → global channel → main channel
     */
    private TextChannel getJoinChannel() {
        // A null result tells both fake announcement senders to send nothing.
        if (!enabled) return null;
        TextChannel channel = null;
        try {
            // Each lookup sits in its own try so a lookup that throws, including linkage errors,
            // just moves on to the next fallback instead of aborting.
            channel = DiscordSRV.getPlugin().getDestinationTextChannelForGameChannelName("join");
        } catch (Throwable ignored) {}
        if (channel == null) {
            try {
                channel = DiscordSRV.getPlugin().getDestinationTextChannelForGameChannelName("global");
            } catch (Throwable ignored) {}
        }
        if (channel == null) {
            try {
                // Last resort; the result can still be null if no main channel is configured.
                channel = DiscordSRV.getPlugin().getMainTextChannel();
            } catch (Throwable ignored) {}
        }
        return channel;
    }

    /**
     * Gets the quit/leave channel for DiscordSRV messages.
     * Tries: leave channel → global channel → main channel
     */
    private TextChannel getQuitChannel() {
        // Same fallback chain as getJoinChannel, but it starts from the game channel named
        // "leave".
        if (!enabled) return null;
        TextChannel channel = null;
        try {
            channel = DiscordSRV.getPlugin().getDestinationTextChannelForGameChannelName("leave");
        } catch (Throwable ignored) {}
        if (channel == null) {
            try {
                channel = DiscordSRV.getPlugin().getDestinationTextChannelForGameChannelName("global");
            } catch (Throwable ignored) {}
        }
        if (channel == null) {
            try {
                channel = DiscordSRV.getPlugin().getMainTextChannel();
            } catch (Throwable ignored) {}
        }
        return channel;
    }

    /**
     * Loads the DiscordSRV messages.yml file.
     */
    private FileConfiguration getMessagesConfig() {
        if (!enabled) return null;
        try {
            // The Language setting picks the per-language file; a missing or empty value falls
            // back to "en".
            String lang = DiscordSRV.config().getString("Language");
            if (lang == null || lang.isEmpty()) lang = "en";
            // Try messages.yml first, then messages/{lang}.yml
            File file = new File(DiscordSRV.getPlugin().getDataFolder(), "messages.yml");
            // Example: with no messages.yml in DiscordSRV's data folder and Language "de", the
            // file read is messages/de.yml.
            if (!file.exists()) {
                file = new File(DiscordSRV.getPlugin().getDataFolder(), "messages/" + lang + ".yml");
            }
            // Returning null, whether for a missing file or any load error, steers callers to
            // their built-in defaults.
            if (!file.exists()) return null;
            return YamlConfiguration.loadConfiguration(file);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Replaces universal DiscordSRV placeholders with the disguised name.
     */
    private String replacePlaceholders(String text, String disguisedName) {
        // A null template yields "" so the embed and webhook setters always receive a string.
        if (text == null) return "";
        String result = text;
        // All three name placeholders map to the alias, while the player counts are live server
        // figures. Example: "%username% joined (%playercount%/%playermax%)" with alias Bob, 5
        // online and a 20-player cap gives "Bob joined (5/20)".
        result = result.replace("%username%", disguisedName);
        result = result.replace("%displayname%", disguisedName);
        result = result.replace("%player%", disguisedName);
        result = result.replace("%playercount%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        result = result.replace("%playermax%", String.valueOf(Bukkit.getMaxPlayers()));
        return result;
    }

    /**
     * Replaces avatar URL placeholders with the FAKE UUID.
     */
    private String replaceAvatarPlaceholder(String url, UUID disguisedUuid, String disguisedName) {
        // Null maps to "" so setAuthor and the webhook call never receive a null URL.
        if (url == null) return "";
        // When the token appears anywhere, the whole value is replaced by the resolved AvatarUrl
        // pattern; any other text around the token is discarded.
        if (url.contains("%embedavatarurl%")) {
            String pattern = DiscordSRV.config().getString("AvatarUrl");
            if (pattern == null || pattern.isEmpty()) {
                // With no AvatarUrl pattern configured, the avatar is fetched from the Crafatar
                // service by the disguised UUID, so the picture matches the fake identity.
                return "https://crafatar.com/avatars/" + disguisedUuid + "?size=64&overlay";
            }
            String resolved = pattern;
            resolved = resolved.replace("{uuid}", disguisedUuid.toString());
            // Example: 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000 for {uuid-nodashes}.
            resolved = resolved.replace("{uuid-nodashes}", disguisedUuid.toString().replace("-", ""));
            resolved = resolved.replace("{username}", disguisedName);
            return resolved;
        }
        // Without the token, the same brace placeholders are substituted directly into the
        // configured URL.
        String resolved = url;
        resolved = resolved.replace("{uuid}", disguisedUuid.toString());
        resolved = resolved.replace("{uuid-nodashes}", disguisedUuid.toString().replace("-", ""));
        resolved = resolved.replace("{username}", disguisedName);
        return resolved;
    }

    /**
     * Sends a spoofed join message to Discord.
     * Tries webhook → embed → plain text in priority order, as configured in messages.yml.
     */
    public void sendFakeJoinToDiscord(String disguisedName, UUID disguisedUuid) {
        if (!enabled) return;
        TextChannel channel = getJoinChannel();
        if (channel == null) return;

        // messages is null when the file is absent or failed to load; then the enable check and
        // the webhook and embed branches are all skipped, leaving only plain text.
        FileConfiguration messages = getMessagesConfig();

        // Check if join message is enabled
        if (messages != null && !messages.getBoolean("MinecraftPlayerJoinMessage.Enabled", true)) {
            // An explicit false in the config suppresses the announcement entirely; a missing key
            // counts as enabled.
            return;
        }

        // 1. Webhook
        if (messages != null && messages.getBoolean("MinecraftPlayerJoinMessage.Webhook.Enabled", false)) {
            try {
                String avatarUrl = messages.getString("MinecraftPlayerJoinMessage.Webhook.AvatarUrl", "%embedavatarurl%");
                avatarUrl = replaceAvatarPlaceholder(avatarUrl, disguisedUuid, disguisedName);
                String name = messages.getString("MinecraftPlayerJoinMessage.Webhook.Name", "%username%");
                name = replacePlaceholders(name, disguisedName);
                // Content falls back to DiscordGameJoinFormat, then to a built-in default
                String format = messages.getString("MinecraftPlayerJoinMessage.Content");
                if (format == null || format.isEmpty()) {
                     format = DiscordSRV.config().getString("DiscordGameJoinFormat");
                }
                if (format == null || format.isEmpty()) format = ":arrow_right: **%username%** joined the game";
                String content = replacePlaceholders(format, disguisedName);
                content = ChatColor.stripColor(content);
                
                // WebhookUtil is reached by reflection; a missing class, a changed signature or a
                // delivery error is swallowed and control falls through to the embed branch.
                Class<?> webhookUtilClass = Class.forName("github.scarsz.discordsrv.util.WebhookUtil");
                Method deliverMethod = webhookUtilClass.getMethod("deliverMessage", TextChannel.class, String.class, String.class, String.class, MessageEmbed.class);
                // The null receiver suits a static method, and the null embed argument sends
                // content only.
                deliverMethod.invoke(null, channel, name, avatarUrl, content, null);
                return;
            } catch (Throwable ignored) {}
        }

        // 2. Embed
        if (messages != null && messages.getBoolean("MinecraftPlayerJoinMessage.Embed.Enabled", true)) {
            try {
                EmbedBuilder embed = new EmbedBuilder();
                String colorStr = messages.getString("MinecraftPlayerJoinMessage.Embed.Color", "#00ff00");
                // Color.decode parses strings such as "#00ff00"; an unparsable value falls back to
                // green instead of failing the embed.
                try { embed.setColor(Color.decode(colorStr)); } catch (Throwable t) { embed.setColor(Color.GREEN); }

                String authorName = messages.getString("MinecraftPlayerJoinMessage.Embed.Author.Name", "%username% joined the server");
                authorName = replacePlaceholders(authorName, disguisedName);
                String imageUrl = messages.getString("MinecraftPlayerJoinMessage.Embed.Author.ImageUrl", "%embedavatarurl%");
                imageUrl = replaceAvatarPlaceholder(imageUrl, disguisedUuid, disguisedName);
                // The middle null leaves the author name without a link.
                embed.setAuthor(authorName, null, imageUrl);

                String title = messages.getString("MinecraftPlayerJoinMessage.Embed.Title");
                if (title != null && !title.isEmpty()) embed.setTitle(replacePlaceholders(title, disguisedName));

                String desc = messages.getString("MinecraftPlayerJoinMessage.Embed.Description");
                if (desc != null && !desc.isEmpty()) embed.setDescription(replacePlaceholders(desc, disguisedName));

                // sendEmbed handles NoSuchMethodError itself; any other exception it throws lands
                // in the catch below, so the plain-text fallback runs in that case.
                sendEmbed(channel, embed);
                return;
            } catch (Throwable ignored) {}
        }

        // 3. Plain Text
        String format = null;
        if (messages != null) {
            format = messages.getString("MinecraftPlayerJoinMessage.Content");
        }
        if (format == null || format.isEmpty()) {
            format = DiscordSRV.config().getString("DiscordGameJoinFormat");
        }
        if (format == null || format.isEmpty()) {
            format = ":arrow_right: **%username%** joined the game";
        }
        String formatted = replacePlaceholders(format, disguisedName);
        formatted = ChatColor.stripColor(formatted);
        // Unlike sendToDiscord, exceptions from this send are not caught here and reach the
        // caller.
        DiscordUtil.sendMessage(channel, formatted);
    }

    /**
     * Sends a spoofed leave message to Discord.
     */
    public void sendFakeQuitToDiscord(String disguisedName, UUID disguisedUuid) {
        if (!enabled) return;
        // Mirrors sendFakeJoinToDiscord step by step, but uses the leave channel chain and the
        // MinecraftPlayerLeaveMessage keys.
        TextChannel channel = getQuitChannel();
        if (channel == null) return;

        FileConfiguration messages = getMessagesConfig();

        // Check if leave message is enabled
        if (messages != null && !messages.getBoolean("MinecraftPlayerLeaveMessage.Enabled", true)) {
            return;
        }

        // 1. Webhook
        if (messages != null && messages.getBoolean("MinecraftPlayerLeaveMessage.Webhook.Enabled", false)) {
            try {
                String avatarUrl = messages.getString("MinecraftPlayerLeaveMessage.Webhook.AvatarUrl", "%embedavatarurl%");
                avatarUrl = replaceAvatarPlaceholder(avatarUrl, disguisedUuid, disguisedName);
                String name = messages.getString("MinecraftPlayerLeaveMessage.Webhook.Name", "%username%");
                name = replacePlaceholders(name, disguisedName);
                // Content falls back to DiscordGameLeaveFormat, then to the built-in leave text.
                String format = messages.getString("MinecraftPlayerLeaveMessage.Content");
                if (format == null || format.isEmpty()) {
                     format = DiscordSRV.config().getString("DiscordGameLeaveFormat");
                }
                if (format == null || format.isEmpty()) format = ":arrow_left: **%username%** left the game";
                String content = replacePlaceholders(format, disguisedName);
                content = ChatColor.stripColor(content);
                
                // A reflection or delivery failure here falls through to the embed branch, just as
                // for join.
                Class<?> webhookUtilClass = Class.forName("github.scarsz.discordsrv.util.WebhookUtil");
                Method deliverMethod = webhookUtilClass.getMethod("deliverMessage", TextChannel.class, String.class, String.class, String.class, MessageEmbed.class);
                deliverMethod.invoke(null, channel, name, avatarUrl, content, null);
                return;
            } catch (Throwable ignored) {}
        }

        // 2. Embed
        if (messages != null && messages.getBoolean("MinecraftPlayerLeaveMessage.Embed.Enabled", true)) {
            try {
                EmbedBuilder embed = new EmbedBuilder();
                String colorStr = messages.getString("MinecraftPlayerLeaveMessage.Embed.Color", "#ff0000");
                // The leave embed defaults to red, and falls back to red again if the configured
                // colour cannot be parsed.
                try { embed.setColor(Color.decode(colorStr)); } catch (Throwable t) { embed.setColor(Color.RED); }

                String authorName = messages.getString("MinecraftPlayerLeaveMessage.Embed.Author.Name", "%username% left the server");
                authorName = replacePlaceholders(authorName, disguisedName);
                String imageUrl = messages.getString("MinecraftPlayerLeaveMessage.Embed.Author.ImageUrl", "%embedavatarurl%");
                imageUrl = replaceAvatarPlaceholder(imageUrl, disguisedUuid, disguisedName);
                embed.setAuthor(authorName, null, imageUrl);

                String title = messages.getString("MinecraftPlayerLeaveMessage.Embed.Title");
                if (title != null && !title.isEmpty()) embed.setTitle(replacePlaceholders(title, disguisedName));

                String desc = messages.getString("MinecraftPlayerLeaveMessage.Embed.Description");
                if (desc != null && !desc.isEmpty()) embed.setDescription(replacePlaceholders(desc, disguisedName));

                // As in the join path, an exception other than NoSuchMethodError from sendEmbed
                // drops through to plain text.
                sendEmbed(channel, embed);
                return;
            } catch (Throwable ignored) {}
        }

        // 3. Plain Text
        String format = null;
        // Plain text follows the same fallback chain as the webhook content above.
        if (messages != null) {
            format = messages.getString("MinecraftPlayerLeaveMessage.Content");
        }
        if (format == null || format.isEmpty()) {
            format = DiscordSRV.config().getString("DiscordGameLeaveFormat");
        }
        if (format == null || format.isEmpty()) {
            format = ":arrow_left: **%username%** left the game";
        }
        String formatted = replacePlaceholders(format, disguisedName);
        formatted = ChatColor.stripColor(formatted);
        // Exceptions from this final send are left to propagate to the caller.
        DiscordUtil.sendMessage(channel, formatted);
    }

    /**
     * Helper for sending JDA embeds.
     */
    private void sendEmbed(TextChannel channel, EmbedBuilder embed) {
        try {
            // queue() submits the send asynchronously, so delivery errors after submission are not
            // caught here.
            channel.sendMessageEmbeds(embed.build()).queue();
        } catch (NoSuchMethodError e) {
            try {
                // For JDA builds that lack sendMessageEmbeds, the call is retried through the
                // single-embed sendMessage overload looked up by reflection.
                java.lang.reflect.Method method = channel.getClass().getMethod("sendMessage", MessageEmbed.class);
                java.lang.Object action = method.invoke(channel, embed.build());
                // The returned action is queued reflectively too, since its concrete type is only
                // known at runtime.
                action.getClass().getMethod("queue").invoke(action);
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to send JDA embed: " + t.getMessage());
            }
        }
    }

    @Subscribe
    public void onAchievementMessagePreProcess(AchievementMessagePreProcessEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        if (dm == null || !dm.isDisguised(player.getUniqueId())) return;

        dm.getSession(player.getUniqueId()).ifPresent(session -> {
            if (session.getState() == DisguiseState.ACTIVE) {
                String message = event.getMessage();
                if (message != null) {
                    // The message is edited in place rather than cancelled. Example: "Alex has
                    // made the advancement [Diamonds!]" from Alex disguised as Bob becomes "Bob
                    // has made the advancement [Diamonds!]"; replace changes every literal
                    // occurrence of the real name.
                    event.setMessage(message.replace(player.getName(), session.getDisguisedName()));
                }
            }
        });
    }

    @Subscribe
    public void onDeathMessagePreProcess(DeathMessagePreProcessEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        if (dm == null || !dm.isDisguised(player.getUniqueId())) return;

        dm.getSession(player.getUniqueId()).ifPresent(session -> {
            if (session.getState() == DisguiseState.ACTIVE) {
                String message = event.getMessage();
                if (message != null) {
                    // Same in-place swap as for achievements: each literal occurrence of the real
                    // name in the death text becomes the alias before DiscordSRV posts it.
                    event.setMessage(message.replace(player.getName(), session.getDisguisedName()));
                }
            }
        });
    }
}
