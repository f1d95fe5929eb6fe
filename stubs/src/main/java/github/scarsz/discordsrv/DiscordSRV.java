package github.scarsz.discordsrv;

import github.scarsz.configuralize.DynamicConfig;
import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.internal.entities.TextChannelImpl;
import github.scarsz.discordsrv.listeners.PlayerChatListener;
import github.scarsz.discordsrv.listeners.PlayerDeathListener;
import github.scarsz.discordsrv.listeners.PlayerJoinLeaveListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the DiscordSRV plug-in: its API manager, its config (from the stand-in's
 * discordsrv-config.yml resource), its channels by game channel name, and on enable the Bukkit
 * listeners that relay chat, deaths, joins and quits to "[discord #channel] ..." lines.
 */
public class DiscordSRV extends JavaPlugin {

    public static ApiManager api = new ApiManager();

    private static DiscordSRV instance;

    private final DynamicConfig config;

    public DiscordSRV() {
        instance = this;
        try (InputStream in = DiscordSRV.class.getResourceAsStream("/discordsrv-config.yml")) {
            Map<String, Object> values = new Yaml().load(in);
            config = new DynamicConfig(values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DiscordSRV getPlugin() {
        return instance;
    }

    public static DynamicConfig config() {
        return getPlugin().config;
    }

    /** Stand-in only: forgets the API subscribers between in-process server runs. */
    public static void reset() {
        api = new ApiManager();
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(new PlayerChatListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinLeaveListener(), this);
    }

    /** The game channel chat goes to: the first entry under Channels. */
    public String getMainChatChannel() {
        return config.<String, Object>getMap("Channels").keySet().iterator().next();
    }

    public TextChannel getMainTextChannel() {
        return getDestinationTextChannelForGameChannelName(getMainChatChannel());
    }

    /** The Discord channel a game channel is linked to under Channels, or null if none. */
    public TextChannel getDestinationTextChannelForGameChannelName(String gameChannelName) {
        Object channel = config.<String, Object>getMap("Channels").get(gameChannelName);
        return channel == null ? null : new TextChannelImpl(channel.toString());
    }
}
