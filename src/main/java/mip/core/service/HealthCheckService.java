/*
 * Builds a multi-line status text from live data on every call: the server version, counts of
 * loaded, enabled and failed addons, a storage probe and JVM heap use. Each line puts the LABEL
 * prefix before its name and OK or BAD before its value. Only at the end does ColorService turn
 * those hex prefixes into color codes.
 */
package mip.core.service;

import java.util.List;
import java.util.concurrent.TimeUnit;

import mip.core.addon.AddonManager;
import mip.core.addon.AddonState;
import mip.core.logging.MIPLogger;
import mip.core.version.VersionChecker;

import org.bukkit.plugin.Plugin;

/**
 * Health check service reporting the state of the server, addons, storage and memory
 */
public final class HealthCheckService {
    private static final String LABEL = "&#9E9E9E";
    private static final String OK = "&#4CAF50";
    private static final String BAD = "&#F44336";

    private final MIPLogger logger;
    private final Plugin plugin;
    private final AddonManager addonManager;
    private final StorageService storageService;
    private final ColorService colorService;

    public HealthCheckService(MIPLogger logger, Plugin plugin, AddonManager addonManager,
                              StorageService storageService, ColorService colorService) {
        this.logger = logger;
        this.plugin = plugin;
        this.addonManager = addonManager;
        this.storageService = storageService;
        this.colorService = colorService;
    }

    /**
     * Get the health report, computed now, as colored lines
     */
    public String getHealthReport() {
        // Collects the names of loaded addons in the ERROR state; this list picks both the prefix
        // of the error count and the parenthesised names below.
        List<String> errors = addonManager.getLoadedAddons().stream()
            .filter(c -> c.getState() == AddonState.ERROR)
            .map(c -> c.getInfo().getName())
            .toList();
        Runtime runtime = Runtime.getRuntime();
        // Heap in use, in whole MiB rounded down: with 512 MiB total and 200 MiB free this gives
        // 312.
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        StringBuilder report = new StringBuilder();
        report.append(LABEL).append("Server: ").append(OK).append(VersionChecker.getCurrentVersion(plugin)).append('\n');
        // Names are appended only when some addon is in error, so a clean run ends at "0 in error"
        // under the OK prefix.
        report.append(LABEL).append("Addons: ").append(OK).append(addonManager.getLoadedAddons().size()).append(" loaded, ")
            .append(addonManager.getEnabledAddons().size()).append(" enabled, ")
            .append(errors.isEmpty() ? OK : BAD).append(errors.size()).append(" in error")
            .append(errors.isEmpty() ? "" : " (" + String.join(", ", errors) + ")").append('\n');
        report.append(LABEL).append("Storage: ").append(isStorageHealthy() ? OK + "OK" : BAD + "FAILING").append('\n');
        report.append(LABEL).append("Memory: ").append(OK).append(usedMb).append(" MB / ")
            .append(runtime.maxMemory() / (1024 * 1024)).append(" MB");
        return colorService.translateHex(report.toString());
    }

    /**
     * Check storage with a real query
     */
    private boolean isStorageHealthy() {
        try {
            // Any failure, including a storage answer slower than five seconds, lands in the catch
            // and shows FAILING instead of breaking the report.
            storageService.exists("mip", "health", "check").get(5, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            logger.warn("Storage health check failed: " + e.getMessage());
            return false;
        }
    }
}
