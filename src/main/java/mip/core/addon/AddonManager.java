package mip.core.addon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import mip.core.logging.MIPLogger;

/**
 * Manages addon lifecycle (registering, enabling, disabling, unregistering).
 * Thread-safe implementation using ConcurrentHashMap.
 */
public final class AddonManager {
    private final MIPLogger logger;
    private final Map<String, AddonContainer> addons;
    
    public AddonManager(MIPLogger logger) {
        this.logger = logger;
        this.addons = new ConcurrentHashMap<>();
    }
    
    /**
     * Registers an addon with the manager.
     * The addon is added to the registry but not enabled.
     * 
     * @param container the addon container to register
     */
    public void registerAddon(AddonContainer container) {
        String name = container.getInfo().getName();
        if (addons.containsKey(name)) {
            logger.warn("Addon " + name + " is already registered. Skipping.");
            return;
        }
        
        addons.put(name, container);
        logger.info("Registered addon: " + container.getInfo());
    }
    
    /**
     * Enables all registered addons.
     */
    public void enableAll() {
        List<AddonContainer> containers = new ArrayList<>(addons.values());
        for (AddonContainer container : containers) {
            enableAddon(container);
        }
    }
    
    /**
     * Disables all registered addons.
     */
    public void disableAll() {
        List<AddonContainer> containers = new ArrayList<>(addons.values());
        for (AddonContainer container : containers) {
            disableAddon(container);
        }
    }
    
    /**
     * Enables a specific addon by name.
     * 
     * @param name the addon name
     * @return true if successfully enabled
     */
    public boolean enableAddon(String name) {
        AddonContainer container = addons.get(name);
        if (container == null) {
            logger.error("Addon " + name + " not found");
            return false;
        }
        
        return enableAddon(container);
    }
    
    /**
     * Disables a specific addon by name.
     * 
     * @param name the addon name
     * @return true if successfully disabled
     */
    public boolean disableAddon(String name) {
        AddonContainer container = addons.get(name);
        if (container == null) {
            logger.error("Addon " + name + " not found");
            return false;
        }
        
        return disableAddon(container);
    }
    
    /**
     * Enables an addon container.
     * 
     * @param container the container to enable
     * @return true if successfully enabled
     */
    private boolean enableAddon(AddonContainer container) {
        try {
            if (!container.enable()) {
                return false;
            }
            logger.info("Enabled addon: " + container.getInfo().getName());
            return true;
        } catch (Exception e) {
            logger.error("Failed to enable addon: " + container.getInfo().getName(), e);
            return false;
        }
    }
    
    /**
     * Disables an addon container.
     * 
     * @param container the container to disable
     * @return true if successfully disabled
     */
    private boolean disableAddon(AddonContainer container) {
        try {
            if (!container.disable()) {
                return false;
            }
            logger.info("Disabled addon: " + container.getInfo().getName());
            return true;
        } catch (Exception e) {
            logger.error("Failed to disable addon: " + container.getInfo().getName(), e);
            return false;
        }
    }
    
    /**
     * Gets a registered addon by name.
     * 
     * @param name the addon name
     * @return the addon container if found
     */
    public Optional<AddonContainer> getAddon(String name) {
        return Optional.ofNullable(addons.get(name));
    }
    
    /**
     * Gets all loaded addons.
     * 
     * @return unmodifiable collection of addon containers
     */
    public Collection<AddonContainer> getLoadedAddons() {
        return Collections.unmodifiableCollection(addons.values());
    }
    
    /**
     * Gets all enabled addons.
     * 
     * @return list of enabled addon containers
     */
    public List<AddonContainer> getEnabledAddons() {
        return addons.values().stream()
            .filter(c -> c.getState() == AddonState.ENABLED)
            .toList();
    }
    
    /**
     * Gets all addon names.
     * 
     * @return list of addon names
     */
    public List<String> getAddonNames() {
        return new ArrayList<>(addons.keySet());
    }
    
    /**
     * Unregisters an addon.
     * The addon is removed from the registry.
     * 
     * @param name the addon name
     */
    public void unregisterAddon(String name) {
        AddonContainer container = addons.remove(name);
        if (container != null) {
            logger.info("Unregistered addon: " + name);
        }
    }
}
