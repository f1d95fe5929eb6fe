/*
 * For each listener in turn, every public @Subscribe method with one parameter that the event fits
 * is invoked. An exception is logged as severe, and the remaining methods still run. The same
 * event is returned so callers can read what listeners changed.
 */
package github.scarsz.discordsrv.api;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.Event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for DiscordSRV's ApiManager: keeps the subscribed listeners and calls their
 * {@link Subscribe} methods whose one parameter accepts the event, in subscription order.
 */
public class ApiManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        listeners.add(listener);
    }

    public boolean unsubscribe(Object listener) {
        return listeners.remove(listener);
    }

    public <E extends Event> E callEvent(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    DiscordSRV.getPlugin().getLogger().severe("API listener " + listener.getClass().getName()
                            + "#" + method.getName() + " threw " + cause);
                }
            }
        }
        return event;
    }
}
