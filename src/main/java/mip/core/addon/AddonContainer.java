package mip.core.addon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Addon Container - Composition over Inheritance
 * 
 * Wraps addon instance and its context with lifecycle management.
 * Uses composition to provide addon capabilities without inheritance coupling.
 */
public final class AddonContainer {

    private final Addon addon;
    private final Plugin plugin;
    private final AddonContext context;
    private final List<Listener> registeredListeners;
    private final List<String> registeredCommands;
    private AddonState state;

    /**
     * Create addon container.
     * 
     * @param addon The addon instance
     * @param plugin The core plugin reference
     * @param context The addon context with all services
     */
    public AddonContainer(Addon addon, Plugin plugin, AddonContext context) {
        this.addon = addon;
        this.plugin = plugin;
        this.context = context;
        this.registeredListeners = new ArrayList<>();
        this.registeredCommands = new ArrayList<>();
        this.state = AddonState.LOADED;
        
        // Initialize context with container reference
        context.setContainer(this);
    }

    /**
     * Enable addon.
     * Called by AddonManager during enable cycle.
     */
    public boolean enable() {
        if (state == AddonState.ENABLED) {
            return true;
        }

        try {
            addon.onEnable(context);
            state = AddonState.ENABLED;
            return true;
        } catch (Exception e) {
            state = AddonState.ERROR;
            context.getLogger().error("Failed to enable addon " + context.getAddonName(), e);
            return false;
        }
    }

    /**
     * Disable addon.
     * Called by AddonManager during disable cycle.
     */
    public boolean disable() {
        if (state != AddonState.ENABLED) {
            return true;
        }

        try {
            // Cancel all scheduled tasks
            context.getSchedulerService().cancelAllTasks(context.getAddonName());
            
            // Unsubscribe from event bus
            context.getEventBusService().unsubscribeAll(context.getAddonName());
            
            // Unload config
            context.getConfigService().unloadConfig(context.getAddonName());
            
            // Call addon's disable method
            addon.onDisable();
            
            // Unregister all listeners and commands
            unregisterAll();
            state = AddonState.DISABLED;
            
            return true;
        } catch (Exception e) {
            state = AddonState.ERROR;
            unregisterAll();
            context.getLogger().error("Failed to disable addon " + context.getAddonName(), e);
            return false;
        }
    }

    /**
     * Register event listener.
     * Composition: Addon uses container to register listeners.
     */
    public void registerListener(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        registeredListeners.add(listener);
    }

    /**
     * Register command executor.
     * Composition: Addon uses container to register commands.
     */
    public void registerCommand(String commandName, CommandExecutor executor) {
        PluginCommand command = Bukkit.getPluginCommand(commandName);
        if (command != null) {
            command.setExecutor(executor);
            registeredCommands.add(commandName);
        }
    }

    /**
     * Unregister all listeners and commands.
     */
    private void unregisterAll() {
        for (Listener listener : registeredListeners) {
            HandlerList.unregisterAll(listener);
        }
        registeredListeners.clear();

        for (String commandName : registeredCommands) {
            PluginCommand command = Bukkit.getPluginCommand(commandName);
            if (command != null) {
                command.setExecutor(null);
            }
        }
        registeredCommands.clear();
    }

    public Addon getAddon() {
        return addon;
    }

    public AddonState getState() {
        return state;
    }

    public AddonInfo getInfo() {
        return addon.getInfo();
    }
}
