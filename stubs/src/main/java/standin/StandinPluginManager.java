package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in server: Paper's plugin manager. Keeps the plug-ins by name, registers @EventHandler
 * methods and calls them by priority (then registration order), skipping cancelled events for
 * ignoreCancelled handlers; a handler for a type receives its subtypes too.
 */
public final class StandinPluginManager implements PluginManager {

    /** One registered @EventHandler method. */
    private static final class Registration {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> type;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Registration(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
                boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.type = type;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Adds a loaded plug-in (not yet enabled). */
    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    /** The plug-ins in load order. */
    List<Plugin> pluginList() {
        return new ArrayList<>(plugins.values());
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            server.setPluginEnabled(plugin, true);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.setPluginEnabled(plugin, false);
            registrations.removeIf(r -> r.plugin == plugin);
            server.scheduler().cancelTasks(plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                methods.add(m);
            }
        }
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        List<Registration> added = new ArrayList<>();
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                ServerLog.severe(plugin.getName() + " attempted to register an invalid EventHandler method "
                        + "signature \"" + m + "\" in " + listener.getClass(), null);
                continue;
            }
            m.setAccessible(true);
            added.add(new Registration(plugin, listener, m, m.getParameterTypes()[0], eh.priority(),
                    eh.ignoreCancelled()));
        }
        added.sort((a, b) -> a.method.getName().compareTo(b.method.getName()));
        registrations.addAll(added);
    }

    public void callEvent(Event event) {
        Class<?> type = event.getClass();
        List<Registration> regs = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.type.isAssignableFrom(type)) {
                regs.add(r);
            }
        }
        regs.sort((a, b) -> Integer.compare(a.priority.ordinal(), b.priority.ordinal()));
        for (Registration r : regs) {
            if (!r.plugin.isEnabled()) {
                continue;
            }
            if (r.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                ServerLog.severe("Could not pass event " + event.getEventName() + " to " + r.plugin.getName(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                ServerLog.severe("Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), e);
            }
        }
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }

    public void addPermission(Permission perm) {
        permissions.put(perm.getName().toLowerCase(), perm);
    }

    Map<String, Permission> permissionMap() {
        return permissions;
    }

    /** Drops all registrations (server stop). */
    void clear() {
        registrations.clear();
        plugins.clear();
        permissions.clear();
    }
}
