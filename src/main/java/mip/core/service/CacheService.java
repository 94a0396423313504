package mip.core.service;

import mip.core.logging.MIPLogger;

/**
 * Cache service for addons, with entry time-to-live and size limit
 */
public final class CacheService {
    private final MIPLogger logger;
    private final long ttlSeconds;
    private final int maxEntries;

    public CacheService(MIPLogger logger, long ttlSeconds, int maxEntries) {
        this.logger = logger;
        this.ttlSeconds = ttlSeconds;
        this.maxEntries = maxEntries;
    }

    /**
     * Shutdown the cache
     */
    public void shutdown() {
        logger.debug("Cache service shut down");
    }
}
