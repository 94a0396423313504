package mip.core.addon;

/**
 * Represents the lifecycle state of an addon.
 */
public enum AddonState {
    /**
     * Addon has been discovered but not loaded
     */
    UNLOADED,
    
    /**
     * Addon has been loaded into memory
     */
    LOADED,
    
    /**
     * Addon is enabled and active
     */
    ENABLED,
    
    /**
     * Addon has been disabled
     */
    DISABLED,
    
    /**
     * Addon encountered an error during lifecycle
     */
    ERROR
}
