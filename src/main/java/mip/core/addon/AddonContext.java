package mip.core.addon;

import java.io.File;

import mip.core.logging.MIPLogger;
import mip.core.service.CacheService;
import mip.core.service.ColorService;
import mip.core.service.ConfigService;
import mip.core.service.EventBusService;
import mip.core.service.SchedulerService;
import mip.core.service.StorageService;

import org.bukkit.plugin.Plugin;

/**
 * Addon Context
 * 
 * Provides addons with access to all service layers through composition.
 * Addons can access services specifically through this context.
 */
public final class AddonContext {

    private final String addonName;
    private final File dataFolder;
    private final MIPLogger logger;
    private AddonContainer container; // Can be set after construction via setContainer
    private final Plugin corePlugin;
    
    // Service layers via composition
    private final StorageService storageService;
    private final ColorService colorService;
    private final EventBusService eventBusService;
    private final ConfigService configService;
    private final SchedulerService schedulerService;
    private final CacheService cacheService;

    /**
     * Create addon context with all service layers.
     */
    public AddonContext(String addonName, File dataFolder, MIPLogger logger, 
                       AddonContainer container, Plugin corePlugin,
                       StorageService storageService, ColorService colorService,
                       EventBusService eventBusService, ConfigService configService,
                       SchedulerService schedulerService, CacheService cacheService) {
        this.addonName = addonName;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.container = container;
        this.corePlugin = corePlugin;
        this.storageService = storageService;
        this.colorService = colorService;
        this.eventBusService = eventBusService;
        this.configService = configService;
        this.schedulerService = schedulerService;
        this.cacheService = cacheService;
    }

    // Getters for addon use
    public String getAddonName() {
        return addonName;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public MIPLogger getLogger() {
        return logger;
    }

    public AddonContainer getContainer() {
        return container;
    }

    public Plugin getCorePlugin() {
        return corePlugin;
    }

    // Service layer getters for addon access
    public StorageService getStorageService() {
        return storageService;
    }

    public ColorService getColorService() {
        return colorService;
    }

    public EventBusService getEventBusService() {
        return eventBusService;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public CacheService getCacheService() {
        return cacheService;
    }
    
    /**
     * Set container reference after construction.
     * Used by AddonContainer to establish bidirectional relationship.
     * Can only be set once.
     */
    public void setContainer(AddonContainer container) {
        if (container == null) {
            throw new IllegalArgumentException("AddonContainer cannot be null");
        }
        if (this.container != null) {
            throw new IllegalStateException("Container already set for addon: " + addonName);
        }
        this.container = container;
    }
}
