package com.pelravo.identitymimic.folialib.wrapper.task;

import org.bukkit.plugin.Plugin;

/**
 * Handle to a scheduled task that can be cancelled and queried.
 */
public interface WrappedTask {

    void cancel();

    boolean isCancelled();

    Plugin getOwningPlugin();

    /**
     * Indicates whether this task is scheduled asynchronously.
     *
     * @return Whether this task is scheduled asynchronously.
     */
    boolean isAsync();

}
