// Stand-in for the Paper server API (not the real Plugin): only the members MIP calls.
package org.bukkit.plugin;

import org.bukkit.Server;

/**
 * A plugin loaded by the server.
 */
public interface Plugin {
    Server getServer();
}
