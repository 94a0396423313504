// Stand-in for the Paper server API (not the real BukkitTask): only the members MIP calls.
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
