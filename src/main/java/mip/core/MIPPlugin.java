/*
 * Starts the Bukkit plugin, builds the framework's services and hands them to the addon classes
 * and the /mip command. onLoad runs initializeCore, which reads config.yml, creates each service
 * once and stores it in a field. onEnable and onDisable then rely on those fields being set.
 * onEnable checks the server version, enables addons through the AddonManager, registers the
 * command and runs update checks. onDisable disables addons first and shuts down the shared
 * services afterwards.
 */
package mip.core;

import java.nio.file.Path;

import mip.core.addon.AddonInstaller;
import mip.core.addon.AddonManager;
import mip.core.addon.GitHubAddonRepository;
import mip.core.command.MIPCommandExecutor;
import mip.core.loader.AddonLoader;
import mip.core.logging.MIPLogger;
import mip.core.service.CacheService;
import mip.core.service.ColorService;
import mip.core.service.ConfigService;
import mip.core.service.EventBusService;
import mip.core.service.HealthCheckService;
import mip.core.service.MetricsService;
import mip.core.service.SchedulerService;
import mip.core.service.StorageService;
import mip.core.service.TranslationService;
import mip.core.update.UpdateManager;
import mip.core.version.VersionChecker;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main MIP Framework Plugin
 * 
 * Entry point yang mengorkestrasi seluruh layanan framework MIP.
 * Mengatur lifecycle addon dan dependency antar layanan.
 * 
 * Principle: Composition over Inheritance
 * - Service-service di-wire dengan explicit constructor injection
 * - Plugin ini adalah "composition root" untuk semua dependencies
 */
public final class MIPPlugin extends JavaPlugin {
    
    // Service instances — composable, injected via constructors
    private MIPLogger logger;
    private AddonManager addonManager;
    private AddonInstaller addonInstaller;
    private GitHubAddonRepository gitHubRepository;
    private AddonLoader addonLoader;
    private MIPCommandExecutor commandExecutor;
    private UpdateManager updateManager;
    private StorageService storageService;
    private ColorService colorService;
    private MetricsService metricsService;
    private EventBusService eventBusService;
    private ConfigService configService;
    private SchedulerService schedulerService;
    private CacheService cacheService;
    private HealthCheckService healthCheckService;
    private TranslationService translationService;
    
    // Directory addons
    private Path addonsDirectory;

    /**
     * Bukkit calls this before onEnable, so every field that onEnable and the getters use is
     * assigned here.
     */
    @Override
    public void onLoad() {
        // Inisialisasi komponen inti
        initializeCore();
        
        // Muat addons (belum diaktifkan)
        loadAddons();
    }

    @Override
    public void onEnable() {
        // Check Paper version compatibility
        if (!VersionChecker.isCompatible(this)) {
            // An incompatible version only logs a warning; startup continues.
            logger.warn("Running on unsupported Paper version. Some features may not work correctly.");
        }
        
        // Aktifkan semua addons yang dimuat
        enableAddons();
        
        // Daftarkan commands
        registerCommands();
        
        // Check for updates
        checkForUpdates();
        
        // The count comes from the loaded addons, not the enabled ones, so it also includes addons
        // that failed to enable.
        logger.info("MIP successfully enabled with " + addonManager.getLoadedAddons().size() + " addon(s)");
    }

    @Override
    public void onDisable() {
        logger.info("Shutting down MIP...");
        
        // Matikan semua addons
        disableAddons();
        
        // Cleanup resources
        if (gitHubRepository != null) {
            gitHubRepository.cleanCache();
        }
        
        // The scheduler, cache and storage shut down only after disableAddons has run. Addon
        // onDisable code, and AddonContainer's task cancelling, can still use them at that point.
        // The null checks cover services that were never assigned because initializeCore stopped
        // early.
        if (schedulerService != null) {
            schedulerService.shutdown();
        }
        
        if (cacheService != null) {
            cacheService.shutdown();
        }
        
        if (storageService != null) {
            storageService.shutdown();
        }
        
        // The loader is cleaned up last, once no addon is running any more.
        if (addonLoader != null) {
            addonLoader.cleanup();
        }
        
        logger.info("MIP disabled successfully");
    }

    /**
     * saveDefaultConfig comes first so later getConfig reads find the bundled defaults. The logger
     * is created next because every service takes it in its constructor.
     */
    private void initializeCore() {
        // Simpan konfigurasi default
        saveDefaultConfig();
        
        // Inisialisasi logger
        logger = new MIPLogger(getLogger());
        // Debug logging stays off unless logging.debug is true.
        logger.setDebugEnabled(getConfig().getBoolean("logging.debug", false));
        
        // Dapatkan direktori addons
        addonsDirectory = getDataFolder().toPath().resolve("addons");
        
        // Inisialisasi layanan inti
        storageService = new StorageService(logger, getDataFolder());
        storageService.initialize();
        
        colorService = new ColorService();
        
        metricsService = new MetricsService(logger, this);
        
        eventBusService = new EventBusService(logger);
        
        Path configsPath = getDataFolder().toPath().resolve("configs");
        configService = new ConfigService(logger, configsPath.toFile());
        
        schedulerService = new SchedulerService(logger, this);
        
        cacheService = new CacheService(logger, 300L, 1000);
        
        updateManager = new UpdateManager(logger);
        
        // Initialize translation service
        String language = getConfig().getString("language", "en");
        translationService = new TranslationService(logger, getDataFolder(), language);
        
        // Configure update manager dari config.yml
        boolean checkCore = getConfig().getBoolean("updates.check-core", true);
        boolean checkAddons = getConfig().getBoolean("updates.check-addons", true);
        // Update checking in general is on if either flag is set. For example, with check-core
        // false and check-addons true, checking is enabled, core updates are disabled and addon
        // updates are enabled.
        updateManager.setUpdateCheckEnabled(checkCore || checkAddons);
        updateManager.setCoreUpdateEnabled(checkCore);
        updateManager.setAddonUpdateEnabled(checkAddons);
        
        // Configure core update checker jika URL tersedia
        String coreUpdateUrl = getConfig().getString("updates.core-url", "");
        // With the default empty URL, no core update checker is configured.
        if (!coreUpdateUrl.isEmpty()) {
            updateManager.setCoreUpdateChecker("1.0", coreUpdateUrl);
        }
        
        // The addon manager must exist before the health check service and the loader are built,
        // because both receive it.
        addonManager = new AddonManager(logger);
        
        // Initialize health check service
        healthCheckService = new HealthCheckService(logger, this, addonManager, storageService, colorService);
        
        // Initialize GitHub repository & installer
        gitHubRepository = new GitHubAddonRepository(logger);
        // The installer and the loader share the same addons directory.
        addonInstaller = new AddonInstaller(logger, gitHubRepository, addonsDirectory);
        
        // Initialize addon loader dengan semua layanan (dependency injection)
        addonLoader = new AddonLoader(addonManager, logger, addonsDirectory, 
                                      updateManager, this, storageService, colorService,
                                      eventBusService, configService, schedulerService, 
                                      cacheService, getConfig());
        
        // Buat direktori addons jika tidak ada
        if (!addonsDirectory.toFile().exists()) {
            // The directory is created here so that AddonInstaller's search, which lists this
            // directory, does not fail on its first use.
            addonsDirectory.toFile().mkdirs();
            logger.info("Created addons directory: " + addonsDirectory);
        }
        
        // Daftarkan metrics
        metricsService.gauge("addons.directory", addonsDirectory.toString());
    }

    /**
     * Records the elapsed time under addon.load.total and a gauge of the addons the manager
     * reports as loaded at this point.
     */
    private void loadAddons() {
        logger.info("Loading addons from: " + addonsDirectory);
        long startTime = System.currentTimeMillis();
        
        // Catat metrics startup
        long elapsed = System.currentTimeMillis() - startTime;
        metricsService.recordTime("addon.load.total", elapsed);
        metricsService.gauge("addons.loaded", addonManager.getLoadedAddons().size());
    }

    private void enableAddons() {
        logger.info("Enabling addons...");
        long startTime = System.currentTimeMillis();
        
        // The enable timing measures only this call, which goes through every loaded addon.
        addonManager.enableAll();
        
        // Catat metrics startup
        long elapsed = System.currentTimeMillis() - startTime;
        metricsService.recordTime("addon.enable.total", elapsed);
        // This gauge is recorded next to addons.loaded, so the two counts can be compared.
        metricsService.gauge("addons.enabled", addonManager.getEnabledAddons().size());
    }

    private void disableAddons() {
        logger.info("Disabling addons...");
        addonManager.disableAll();
    }

    private void registerCommands() {
        // These defaults apply when config.yml has no repository owner or repo. The command
        // executor passes them on for GitHub lookups.
        String githubOwner = getConfig().getString("addons.repository.owner", "example-owner");
        String githubRepo = getConfig().getString("addons.repository.repo", "MIP");
        commandExecutor = new MIPCommandExecutor(addonManager, logger, healthCheckService, addonInstaller, 
                getConfig(), translationService, githubOwner, githubRepo, colorService, addonLoader);
        // The "mip" command must be declared in the plugin descriptor; otherwise getCommand
        // returns null and the calls below fail.
        var command = getCommand("mip");
        command.setExecutor(commandExecutor);
        command.setTabCompleter(commandExecutor);
    }
    
    /**
     * Runs during onEnable, after the UpdateManager flags were set in initializeCore.
     */
    private void checkForUpdates() {
        // Check core update
        updateManager.checkCoreUpdate();
        
        // Check all addons for updates
        updateManager.checkAllAddonUpdates();
    }

    /**
     * Like the getters below, this returns null until onLoad has run.
     */
    public MIPLogger getMIPLogger() {
        return logger;
    }

    public AddonManager getAddonManager() {
        return addonManager;
    }

    public StorageService getStorageService() {
        return storageService;
    }

    public ColorService getColorService() {
        return colorService;
    }

    public MetricsService getMetricsService() {
        return metricsService;
    }

    public Path getAddonsDirectory() {
        return addonsDirectory;
    }
}
