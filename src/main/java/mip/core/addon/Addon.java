package mip.core.addon;

/**
 * Addon Interface
 * 
 * All MIP addons must implement this interface.
 * Provides lifecycle management and addon information.
 * 
 * Use composition: Addon receives all services through AddonContext.
 * Do not couple to specific Bukkit APIs directly.
 */
public interface Addon {

    /**
     * Called when addon is loaded but before enabling.
     * Use this to register configs, data managers, etc.
     */
    void onLoad();

    /**
     * Called when addon is enabled.
     * Use this to register listeners, commands, etc.
     * 
     * @param context Addon context with services
     */
    void onEnable(AddonContext context);

    /**
     * Called when addon is disabled.
     * Clean up resources, save data, unregister listeners.
     */
    void onDisable();

    /**
     * Get addon information.
     * 
     * @return Addon metadata
     */
    AddonInfo getInfo();
}
