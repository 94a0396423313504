// Stand-in for the Paper server API (not the real Server): only the members MIP calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server with no world and no players: versions, listeners, commands and a scheduler.
 */
public class Server {
    private final String minecraftVersion;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    /**
     * @param minecraftVersion the Minecraft version this server runs, e.g. "1.21.8"
     */
    public Server(String minecraftVersion) {
        this.minecraftVersion = minecraftVersion;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getBukkitVersion() {
        return minecraftVersion + "-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Declares a command from a plugin's plugin.yml.
     */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }
}
