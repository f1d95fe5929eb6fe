/*
 * Implements PlatformScheduler on the Bukkit scheduler. Delayed and repeating tasks go straight to
 * runTaskLater or runTaskTimer, or their async forms, and are wrapped in a BukkitWrappedTask.
 * One-off tasks go through runOnce, which ties a Bukkit task to a CompletableFuture. runAtEntity
 * builds on the next-tick path and checks the entity's validity only when the task actually runs.
 */
package com.pelravo.identitymimic.folialib.impl;

import com.pelravo.identitymimic.folialib.FoliaLib;
import com.pelravo.identitymimic.folialib.enums.EntityTaskResult;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Scheduler for servers without the Folia API, on the Bukkit scheduler: sync tasks run on the
 * main thread, async ones off it, delays and periods in ticks.
 */
public class LegacySpigotImplementation implements PlatformScheduler {

    private final Plugin plugin;

    public LegacySpigotImplementation(FoliaLib foliaLib) {
        this.plugin = foliaLib.getPlugin();
    }

    /**
     * Read from Bukkit on each call rather than kept in a field.
     */
    private BukkitScheduler scheduler() {
        return Bukkit.getScheduler();
    }

    @Override
    public CompletableFuture<Void> runNextTick(Consumer<WrappedTask> consumer) {
        return runOnce(consumer, false);
    }

    @Override
    public CompletableFuture<Void> runAsync(Consumer<WrappedTask> consumer) {
        return runOnce(consumer, true);
    }

    @Override
    public WrappedTask runLater(Runnable runnable, long delay) {
        // Delays and periods are passed to Bukkit in ticks unchanged. For example, a delay of 20
        // is one second at the normal 20 ticks per second.
        return new BukkitWrappedTask(plugin, false, scheduler().runTaskLater(plugin, runnable, delay));
    }

    @Override
    public WrappedTask runLaterAsync(Runnable runnable, long delay) {
        return new BukkitWrappedTask(plugin, true,
                scheduler().runTaskLaterAsynchronously(plugin, runnable, delay));
    }

    @Override
    public WrappedTask runTimer(Runnable runnable, long delay, long period) {
        return new BukkitWrappedTask(plugin, false, scheduler().runTaskTimer(plugin, runnable, delay, period));
    }

    @Override
    public WrappedTask runTimerAsync(Runnable runnable, long delay, long period) {
        return new BukkitWrappedTask(plugin, true,
                scheduler().runTaskTimerAsynchronously(plugin, runnable, delay, period));
    }

    @Override
    public CompletableFuture<EntityTaskResult> runAtEntity(Entity entity, Consumer<WrappedTask> consumer) {
        // There is one main thread, so the entity's task runs there on the next tick, unless the
        // entity is gone by then.
        CompletableFuture<EntityTaskResult> result = new CompletableFuture<>();
        // The validity check runs on the tick, not now. An entity removed in between gives
        // ENTITY_RETIRED, and the consumer is then never called.
        runNextTick(task -> {
            if (!entity.isValid()) {
                result.complete(EntityTaskResult.ENTITY_RETIRED);
                return;
            }
            consumer.accept(task);
            result.complete(EntityTaskResult.SUCCESS);
        }).whenComplete((ignored, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /**
     * Schedules a one-off task on the next tick; cancelling the returned future cancels the task.
     */
    private CompletableFuture<Void> runOnce(Consumer<WrappedTask> consumer, boolean async) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The handle is built before the Bukkit task exists so the body can receive it. Its task
        // field is filled in once scheduling returns.
        BukkitWrappedTask wrapped = new BukkitWrappedTask(plugin, async, null);
        Runnable body = () -> {
            try {
                consumer.accept(wrapped);
                future.complete(null);
            } catch (RuntimeException | Error e) {
                future.completeExceptionally(e);
                throw e;
            }
        };
        wrapped.task = async
                ? scheduler().runTaskAsynchronously(plugin, body)
                : scheduler().runTask(plugin, body);
        // Cancelling the returned future cancels the Bukkit task. A normal or exceptional
        // completion leaves the task alone.
        future.whenComplete((ignored, error) -> {
            if (future.isCancelled()) {
                wrapped.cancel();
            }
        });
        return future;
    }

    /**
     * {@link WrappedTask} over a {@link BukkitTask}. The task may be set after the handle is made,
     * for handles passed to the task's own code.
     */
    private static final class BukkitWrappedTask implements WrappedTask {

        private final Plugin plugin;
        private final boolean async;
        /**
         * Volatile because it is written after construction in runOnce and may be read from the
         * task's own thread.
         */
        private volatile BukkitTask task;
        /**
         * Set by cancel even when no task is attached yet, so isCancelled reports true for a
         * handle cancelled early.
         */
        private volatile boolean cancelled;

        BukkitWrappedTask(Plugin plugin, boolean async, BukkitTask task) {
            this.plugin = plugin;
            this.async = async;
            this.task = task;
        }

        @Override
        public void cancel() {
            cancelled = true;
            // Read once into a local so the null check and the cancel call act on the same task.
            BukkitTask current = task;
            if (current != null) {
                current.cancel();
            }
        }

        @Override
        public boolean isCancelled() {
            BukkitTask current = task;
            // True if this handle was cancelled or if the underlying Bukkit task reports itself
            // cancelled.
            return cancelled || (current != null && current.isCancelled());
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public boolean isAsync() {
            return async;
        }

    }

}
