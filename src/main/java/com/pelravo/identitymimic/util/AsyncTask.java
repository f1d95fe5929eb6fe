/*
 * Schedules Runnables on the FoliaLib implementation reached through the plugin's core manager, so
 * each helper first casts the plugin to IdentityMimic via getScheduler. The immediate async and
 * next-tick helpers wrap the scheduler's future in an anonymous WrappedTask. The delayed and
 * repeating helpers hand back the scheduler's own task. runAsyncThenSync chains runAsync and
 * runSync so work can leave the main thread and report back on it.
 */
package com.pelravo.identitymimic.util;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.folialib.impl.ServerImplementation;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Async task handler
 * Runs tasks through the plugin's FoliaLib scheduler
 */
public class AsyncTask {

    private static ServerImplementation getScheduler(JavaPlugin plugin) {
        // A plugin that is not an IdentityMimic instance makes this cast throw ClassCastException.
        return ((IdentityMimic) plugin).getCoreManager().getFoliaLib().getImpl();
    }

    /**
     * Run task async (runs on async thread)
     */
    public static WrappedTask runAsync(JavaPlugin plugin, Runnable runnable) {
        // The scheduler passes a task handle to the lambda, which ignores it and just runs the
        // Runnable; cancel(true) on the wrapper forwards straight to this future.
        var future = getScheduler(plugin).runAsync(task -> runnable.run());
        return new WrappedTask() {
            @Override
            public void cancel() { future.cancel(true); }
            @Override
            public boolean isCancelled() { return future.isCancelled(); }
            @Override
            public Plugin getOwningPlugin() { return plugin; }
            @Override
            public boolean isAsync() { return true; }
        };
    }

    /**
     * Run task sync (runs on the next tick)
     */
    public static WrappedTask runSync(JavaPlugin plugin, Runnable runnable) {
        var future = getScheduler(plugin).runNextTick(task -> runnable.run());
        return new WrappedTask() {
            @Override
            public void cancel() { future.cancel(true); }
            @Override
            public boolean isCancelled() { return future.isCancelled(); }
            @Override
            public Plugin getOwningPlugin() { return plugin; }
            @Override
            public boolean isAsync() { return false; }
        };
    }

    /**
     * Run task sync after delay
     */
    public static WrappedTask runSyncDelayed(JavaPlugin plugin, Runnable runnable, long delay) {
        return getScheduler(plugin).runLater(runnable, delay);
    }

    /**
     * Run task async after delay
     */
    public static WrappedTask runAsyncDelayed(JavaPlugin plugin, Runnable runnable, long delay) {
        return getScheduler(plugin).runLaterAsync(runnable, delay);
    }

    /**
     * Run task sync repeating
     */
    public static WrappedTask runSyncRepeating(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return getScheduler(plugin).runTimer(runnable, delay, period);
    }

    /**
     * Run task async repeating
     */
    public static WrappedTask runAsyncRepeating(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return getScheduler(plugin).runTimerAsync(runnable, delay, period);
    }

    /**
     * Run task async then sync (starts async, calls sync when complete)
     */
    public static void runAsyncThenSync(JavaPlugin plugin, Runnable asyncTask, Runnable syncCallback) {
        // The sync callback is queued only after asyncTask returns normally, so an exception
        // thrown by asyncTask skips the callback; the callback's WrappedTask is dropped, so
        // callers cannot cancel it.
        runAsync(plugin, () -> {
            asyncTask.run();
            runSync(plugin, syncCallback);
        });
    }
}
