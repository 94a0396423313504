// Stand-in for the Paper server API (not the real Player): there is no game, so no player exists.
package org.bukkit.entity;

/**
 * A player on the server.
 */
public interface Player {
}
