// Stand-in for the Paper server API (not the real Listener).
package org.bukkit.event;

/**
 * Marks a class that handles events.
 */
public interface Listener {
}
