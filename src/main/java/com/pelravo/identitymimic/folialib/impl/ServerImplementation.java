package com.pelravo.identitymimic.folialib.impl;

import com.pelravo.identitymimic.folialib.enums.EntityTaskResult;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;

import org.bukkit.entity.Entity;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Scheduling operations of a server platform. Delays and periods are in ticks.
 */
public interface ServerImplementation {

    /**
     * Runs the task on the main thread on the next tick; the future completes once it has run.
     */
    CompletableFuture<Void> runNextTick(Consumer<WrappedTask> consumer);

    /**
     * Runs the task off the main thread; the future completes once it has run.
     */
    CompletableFuture<Void> runAsync(Consumer<WrappedTask> consumer);

    WrappedTask runLater(Runnable runnable, long delay);

    WrappedTask runLaterAsync(Runnable runnable, long delay);

    WrappedTask runTimer(Runnable runnable, long delay, long period);

    WrappedTask runTimerAsync(Runnable runnable, long delay, long period);

    /**
     * Runs the task on the thread owning the entity; the future completes with the result once
     * the task has run or was refused.
     */
    CompletableFuture<EntityTaskResult> runAtEntity(Entity entity, Consumer<WrappedTask> consumer);

}
