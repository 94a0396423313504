// Stand-in for the Paper server API (not the real CommandSender): only the members MIP calls.
package org.bukkit.command;

/**
 * Who runs a command and receives its messages.
 */
public interface CommandSender {
    void sendMessage(String message);
}
