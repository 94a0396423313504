// Stand-in for the Paper server API (not the real PluginManager): only the members MIP calls.
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Listener;

/**
 * Keeps the registered listeners; nothing fires events, since there is no game.
 */
public class PluginManager {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /**
     * @return the live list of registered listeners
     */
    public List<Listener> getListeners() {
        return listeners;
    }
}
