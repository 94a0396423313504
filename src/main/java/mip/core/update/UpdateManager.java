package mip.core.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import mip.core.logging.MIPLogger;

/**
 * Manages update checking for MIP Core and addons.
 */
public final class UpdateManager {
    
    private static final String DEFAULT_UPDATE_URL = "https://api.example.com/mip/version";
    
    private final MIPLogger logger;
    private final Map<String, UpdateChecker> addonCheckers;
    private UpdateChecker coreChecker;
    private boolean updateCheckEnabled;
    private boolean coreUpdateEnabled;
    private boolean addonUpdateEnabled;
    
    public UpdateManager(MIPLogger logger) {
        this.logger = logger;
        this.addonCheckers = new HashMap<>();
        this.updateCheckEnabled = true;
        this.coreUpdateEnabled = true;
        this.addonUpdateEnabled = true;
    }
    
    /**
     * Sets up core update checking.
     * 
     * @param currentVersion Current MIP Core version
     * @param updateUrl Update check URL
     */
    public void setCoreUpdateChecker(String currentVersion, String updateUrl) {
        this.coreChecker = new UpdateChecker(currentVersion, updateUrl);
    }
    
    /**
     * Registers an addon for update checking.
     * 
     * @param addonName Addon name
     * @param currentVersion Current addon version
     * @param addonPath Path to addon directory
     */
    public void registerAddonChecker(String addonName, String currentVersion, Path addonPath) {
        // Registration is skipped while checks are off, so an addon registered then gets no
        // checker even if checks are turned back on later.
        if (!updateCheckEnabled || !addonUpdateEnabled) {
            return;
        }
        
        // Check for update.txt file
        Path updateFile = addonPath.resolve("update.txt");
        // An addon without update.txt is simply not tracked, and nothing is logged.
        if (!Files.exists(updateFile)) {
            return;
        }
        
        try {
            // The whole file, trimmed, is taken as the URL. An empty or blank file registers
            // nothing, and read failures are logged only at debug level.
            String updateUrl = Files.readString(updateFile).trim();
            if (!updateUrl.isEmpty()) {
                UpdateChecker checker = new UpdateChecker(currentVersion, updateUrl);
                // Registering the same name again replaces the earlier checker.
                addonCheckers.put(addonName, checker);
                logger.debug("Registered update checker for addon: " + addonName);
            }
        } catch (Exception e) {
            logger.debug("Failed to read update.txt for addon: " + addonName);
        }
    }
    
    /**
     * Checks for MIP Core updates.
     * 
     * @return CompletableFuture that completes when the check is done
     */
    public CompletableFuture<Void> checkCoreUpdate() {
        // Completes at once with null when no core checker is set or checks are off, so callers
        // can always chain on the result.
        if (coreChecker == null || !updateCheckEnabled || !coreUpdateEnabled) {
            return CompletableFuture.completedFuture(null);
        }
        
        return coreChecker.checkForUpdate().thenAccept(result -> {
            if (result.isUpdateAvailable()) {
                logger.warn("MIP Core update available: " + 
                           result.getCurrentVersion() + " -> " + result.getLatestVersion());
                logger.warn("Download the latest version to stay up to date!");
            } else if (result.getStatus() == UpdateChecker.UpdateStatus.UP_TO_DATE) {
                logger.info("MIP Core is up to date (" + result.getCurrentVersion() + ")");
            }
        }).exceptionally(ex -> {
            logger.debug("Failed to check for core updates");
            return null;
        });
    }
    
    /**
     * Checks for updates for a specific addon.
     * 
     * @param addonName Addon name
     * @return CompletableFuture that completes when the check is done
     */
    public CompletableFuture<Void> checkAddonUpdate(String addonName) {
        UpdateChecker checker = addonCheckers.get(addonName);
        if (checker == null || !updateCheckEnabled || !addonUpdateEnabled) {
            return CompletableFuture.completedFuture(null);
        }
        
        return checker.checkForUpdate().thenAccept(result -> {
            if (result.isUpdateAvailable()) {
                // Addon updates log at info, while core updates log at warn.
                logger.info("Update available for addon " + addonName + ": " + 
                           result.getCurrentVersion() + " -> " + result.getLatestVersion());
            }
        }).exceptionally(ex -> {
            logger.debug("Failed to check updates for addon: " + addonName);
            return null;
        });
    }
    
    /**
     * Checks for updates for all registered addons.
     */
    public void checkAllAddonUpdates() {
        if (!updateCheckEnabled || !addonUpdateEnabled) {
            return;
        }
        
        // Each check starts without waiting, and the futures are dropped, so this returns before
        // any check finishes. HashMap iteration order is unspecified.
        addonCheckers.forEach((name, checker) -> {
            checkAddonUpdate(name);
        });
    }
    
    /**
     * Sets whether update checking is enabled.
     * 
     * @param enabled true to enable, false to disable
     */
    public void setUpdateCheckEnabled(boolean enabled) {
        this.updateCheckEnabled = enabled;
    }
    
    /**
     * Sets whether core updates are enabled.
     * 
     * @param enabled true to enable, false to disable
     */
    public void setCoreUpdateEnabled(boolean enabled) {
        this.coreUpdateEnabled = enabled;
    }
    
    /**
     * Sets whether addon updates are enabled.
     * 
     * @param enabled true to enable, false to disable
     */
    public void setAddonUpdateEnabled(boolean enabled) {
        this.addonUpdateEnabled = enabled;
    }
    
    /**
     * Gets whether update checking is enabled.
     * 
     * @return true if enabled
     */
    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }
    
    /**
     * Unregisters an addon from update checking.
     * 
     * @param addonName Addon name
     */
    public void unregisterAddon(String addonName) {
        // Removing a name that was never registered does nothing.
        addonCheckers.remove(addonName);
    }
}
