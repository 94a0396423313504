/*
 * Wraps the Bukkit scheduler with the plugin as the owner of every task, and keeps a registry of
 * named tasks keyed by addon name and task name joined with a colon. Tasks started through the run
 * methods are not tracked until passed to registerTask. Only registered tasks are cancelled by
 * cancelTask, cancelAllTasks and shutdown. Delays and periods are passed through unchanged, in
 * server ticks.
 */
package mip.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mip.core.logging.MIPLogger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduler service for managing async and timed tasks
 */
public final class SchedulerService {
    private final MIPLogger logger;
    private final Plugin plugin;
    private final Map<String, BukkitTask> tasks;
    
    public SchedulerService(MIPLogger logger, Plugin plugin) {
        this.logger = logger;
        this.plugin = plugin;
        this.tasks = new ConcurrentHashMap<>();
    }
    
    /**
     * Run task sync
     */
    public BukkitTask runTask(Runnable task) {
        return Bukkit.getScheduler().runTask(plugin, task);
    }
    
    /**
     * Run task async
     */
    public BukkitTask runTaskAsync(Runnable task) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }
    
    /**
     * Run task later (sync)
     */
    public BukkitTask runTaskLater(Runnable task, long delay) {
        return Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }
    
    /**
     * Run task later (async)
     */
    public BukkitTask runTaskLaterAsync(Runnable task, long delay) {
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delay);
    }
    
    /**
     * Run task timer (sync)
     */
    public BukkitTask runTaskTimer(Runnable task, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
    }
    
    /**
     * Run task timer (async)
     */
    public BukkitTask runTaskTimerAsync(Runnable task, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period);
    }
    
    /**
     * Register task for addon
     */
    public void registerTask(String addonName, String taskName, BukkitTask task) {
        String key = addonName + ":" + taskName;
        // Registering a name already in use cancels the task it replaces, so one name never leaves
        // two live tasks behind.
        BukkitTask oldTask = tasks.put(key, task);
        if (oldTask != null && !oldTask.isCancelled()) {
            oldTask.cancel();
            logger.debug("Cancelled old task: " + key);
        }
        logger.debug("Registered task: " + key);
    }
    
    /**
     * Cancel task
     */
    public void cancelTask(String addonName, String taskName) {
        String key = addonName + ":" + taskName;
        // Removing first means an unknown name does nothing, and an already-cancelled task is only
        // dropped from the registry.
        BukkitTask task = tasks.remove(key);
        if (task != null && !task.isCancelled()) {
            task.cancel();
            logger.debug("Cancelled task: " + key);
        }
    }
    
    /**
     * Cancel all tasks for addon
     */
    public void cancelAllTasks(String addonName) {
        int count = 0;
        // The count includes only tasks that were still live when cancelled here.
        for (Map.Entry<String, BukkitTask> entry : tasks.entrySet()) {
            if (entry.getKey().startsWith(addonName + ":")) {
                BukkitTask task = entry.getValue();
                if (!task.isCancelled()) {
                    task.cancel();
                    count++;
                }
            }
        }
        // This separate pass also drops entries whose tasks were already cancelled. The prefix
        // includes the colon, so for addon "a" the keys "a:spawn" and "a:save" match while
        // "ab:spawn" does not.
        tasks.entrySet().removeIf(e -> e.getKey().startsWith(addonName + ":"));
        if (count > 0) {
            logger.debug("Cancelled " + count + " task(s) for addon: " + addonName);
        }
    }
    
    /**
     * Shutdown all tasks
     */
    public void shutdown() {
        // After this the registry is empty, but the run methods still work and new tasks can be
        // registered.
        for (BukkitTask task : tasks.values()) {
            if (!task.isCancelled()) {
                task.cancel();
            }
        }
        tasks.clear();
        logger.info("Scheduler service shut down");
    }
}
