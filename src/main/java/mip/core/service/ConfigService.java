/*
 * Keeps one YAML configuration per addon, stored as config.yml in a folder named after the addon
 * under a shared configs folder, and caches each loaded configuration in memory by addon name.
 * loadConfig must run first for an addon, because getConfig and saveConfig only act on the cached
 * entry, while reloadConfig reads the file again and replaces that entry. unloadConfig drops only
 * the cached copy and leaves the file on disk.
 */
package mip.core.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mip.core.logging.MIPLogger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Config service for managing addon configs
 */
public final class ConfigService {
    private final MIPLogger logger;
    private final File configsFolder;
    private final Map<String, FileConfiguration> configs;
    
    public ConfigService(MIPLogger logger, File configsFolder) {
        this.logger = logger;
        this.configsFolder = configsFolder;
        this.configs = new ConcurrentHashMap<>();
        
        // Creating the root folder here lets loadConfig create each addon's subfolder beneath it.
        if (!configsFolder.exists()) {
            configsFolder.mkdirs();
            logger.info("Created configs folder: " + configsFolder.getAbsolutePath());
        }
    }
    
    /**
     * Load config for addon
     */
    public FileConfiguration loadConfig(String addonName, InputStream defaultConfigStream) {
        File addonConfigFolder = new File(configsFolder, addonName);
        
        if (!addonConfigFolder.exists()) {
            addonConfigFolder.mkdirs();
        }
        
        File configFile = new File(addonConfigFolder, "config.yml");
        
        // Create default config if doesn't exist
        if (!configFile.exists() && defaultConfigStream != null) {
            try {
                Files.copy(defaultConfigStream, configFile.toPath());
                logger.info("Created default config for addon: " + addonName);
            } catch (IOException e) {
                logger.error("Failed to create default config for " + addonName, e);
            } finally {
                // Closing in finally releases the stream whether the copy succeeded or failed.
                try {
                    defaultConfigStream.close();
                } catch (IOException e) {
                    logger.error("Failed to close default config stream", e);
                }
            }
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // A second load for the same addon replaces the cached object, so callers still holding
        // the earlier one no longer share it with the cache.
        configs.put(addonName, config);
        
        logger.info("Loaded config for addon: " + addonName);
        return config;
    }
    
    /**
     * Get config for addon
     */
    public FileConfiguration getConfig(String addonName) {
        // Returns null for an addon that was never loaded or has been unloaded.
        return configs.get(addonName);
    }
    
    /**
     * Save config for addon
     */
    public void saveConfig(String addonName) {
        FileConfiguration config = configs.get(addonName);
        if (config == null) {
            logger.warn("No config loaded for addon: " + addonName);
            return;
        }
        
        // The path is built the same way as in loadConfig, so saving writes back to the file that
        // was read.
        File configFile = new File(new File(configsFolder, addonName), "config.yml");
        try {
            config.save(configFile);
            logger.debug("Saved config for addon: " + addonName);
        } catch (IOException e) {
            logger.error("Failed to save config for " + addonName, e);
        }
    }
    
    /**
     * Reload config for addon
     */
    public FileConfiguration reloadConfig(String addonName) {
        File configFile = new File(new File(configsFolder, addonName), "config.yml");
        // When the file is missing, any previously cached entry is left in place.
        if (!configFile.exists()) {
            logger.warn("Config file not found for addon: " + addonName);
            return null;
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        configs.put(addonName, config);
        
        logger.info("Reloaded config for addon: " + addonName);
        return config;
    }
    
    /**
     * Get addon config folder
     */
    public File getAddonConfigFolder(String addonName) {
        return new File(configsFolder, addonName);
    }
    
    /**
     * Unload config for addon
     */
    public void unloadConfig(String addonName) {
        configs.remove(addonName);
        logger.debug("Unloaded config for addon: " + addonName);
    }
}
