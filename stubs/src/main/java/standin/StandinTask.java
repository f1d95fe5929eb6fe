package standin;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in server: a task of the stand-in scheduler (Paper's BukkitTask). */
public final class StandinTask implements BukkitTask {

    final int id;
    final Plugin owner;
    final Runnable runnable;
    final Consumer<? super BukkitTask> consumer;
    final boolean sync;
    /** Period in ticks, or -1 for a one-shot task. */
    final long period;
    long nextRun;
    volatile boolean cancelled;
    volatile boolean running;
    final StandinScheduler scheduler;

    StandinTask(StandinScheduler scheduler, int id, Plugin owner, Runnable runnable,
            Consumer<? super BukkitTask> consumer, boolean sync, long nextRun, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.consumer = consumer;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    void execute() {
        running = true;
        try {
            if (runnable != null) {
                runnable.run();
            } else {
                consumer.accept(this);
            }
        } catch (Throwable t) {
            ServerLog.severe("Task #" + id + " for " + (owner == null ? "?" : owner.getName())
                    + " generated an exception", t);
        } finally {
            running = false;
        }
    }

    public int getTaskId() {
        return id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        scheduler.cancelTask(id);
    }
}
