package standin;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Stand-in server: sends the packets Paper itself would send (player info add/remove, spawn,
 * destroy) through the ProtocolLib stand-in, found by reflection so that the server also runs
 * without it (or when it was left out of this run).
 */
final class ServerPackets {

    private final boolean enabled;
    private Method playerInfoAdd;
    private Method playerInfoRemove;
    private Method spawnPlayer;
    private Method entityDestroy;
    private Method getProtocolManager;
    private Method sendServerPacket;

    ServerPackets(boolean withProtocolLib) {
        boolean ok = false;
        if (withProtocolLib) {
            try {
                Class<?> f = Class.forName("com.comphenix.protocol.StandinServerPackets");
                Class<?> lib = Class.forName("com.comphenix.protocol.ProtocolLibrary");
                Class<?> container = Class.forName("com.comphenix.protocol.events.PacketContainer");
                playerInfoAdd = f.getMethod("playerInfoAdd", Player.class);
                playerInfoRemove = f.getMethod("playerInfoRemove", UUID.class);
                spawnPlayer = f.getMethod("spawnPlayer", Player.class);
                entityDestroy = f.getMethod("entityDestroy", int.class);
                getProtocolManager = lib.getMethod("getProtocolManager");
                Class<?> pm = Class.forName("com.comphenix.protocol.ProtocolManager");
                sendServerPacket = pm.getMethod("sendServerPacket", Player.class, container);
                ok = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                ServerLog.warning("[standin] server packets are not sent: " + e);
            }
        }
        this.enabled = ok;
    }

    private void send(Player viewer, Method factory, Object arg) {
        if (!enabled) {
            return;
        }
        try {
            Object packet = factory.invoke(null, arg);
            Object manager = getProtocolManager.invoke(null);
            sendServerPacket.invoke(manager, viewer, packet);
        } catch (java.lang.reflect.InvocationTargetException e) {
            ServerLog.severe("[standin] sending " + factory.getName() + " to " + viewer.getName() + " failed",
                    e.getCause());
        } catch (ReflectiveOperationException e) {
            ServerLog.severe("[standin] sending " + factory.getName() + " failed", e);
        }
    }

    void playerInfoAdd(Player viewer, Player shown) {
        send(viewer, playerInfoAdd, shown);
    }

    void playerInfoRemove(Player viewer, UUID removed) {
        send(viewer, playerInfoRemove, removed);
    }

    void spawnPlayer(Player viewer, Player shown) {
        send(viewer, spawnPlayer, shown);
    }

    void entityDestroy(Player viewer, int entityId) {
        send(viewer, entityDestroy, entityId);
    }
}
