// Stand-in for the Paper server API (not the real BukkitScheduler): only the members MIP calls.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs sync tasks one at a time on a single main thread and async tasks on other threads.
 * Delays and periods are in ticks of 50 ms.
 */
public final class BukkitScheduler {
    private static final long TICK_MS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, daemon("Scheduler async"));

    /**
     * The plugin argument is ignored by every method here, unlike Paper, which rejects a null or
     * disabled plugin.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(main, task, 0, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(main, task, delay, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(async, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(main, task, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, task, delay, period);
    }

    /**
     * Stops every task; called by the console server at stop.
     */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private BukkitTask schedule(ScheduledExecutorService executor, Runnable task, long delay, long period) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Scheduler").log(Level.WARNING, "A scheduled task threw an exception", e);
            }
        };
        // A period of 0 runs the task once here, unlike Paper, where a timer given period 0
        // repeats every tick.
        ScheduledFuture<?> future = period > 0
                ? executor.scheduleAtFixedRate(guarded, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delay * TICK_MS, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
