package mip.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mip.core.logging.MIPLogger;

/**
 * Cache service for addons, with entry time-to-live and size limit
 */
public final class CacheService {
    private final MIPLogger logger;
    private final long ttlSeconds;
    private final int maxEntries;
    private final Map<String, Object> entries;

    public CacheService(MIPLogger logger, long ttlSeconds, int maxEntries) {
        this.logger = logger;
        this.ttlSeconds = ttlSeconds;
        this.maxEntries = maxEntries;
        this.entries = new ConcurrentHashMap<>();
    }

    /**
     * Shutdown the cache, dropping all entries
     */
    public void shutdown() {
        entries.clear();
        logger.debug("Cache service shut down");
    }
}
