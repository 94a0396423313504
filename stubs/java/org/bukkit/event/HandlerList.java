// Stand-in for the Paper server API (not the real HandlerList): only the members MIP calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * Listener registration.
 */
public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().getListeners().remove(listener);
    }
}
