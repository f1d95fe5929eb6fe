package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a scheduled task. */
public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
