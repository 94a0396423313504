/*
 * Stores per-addon key/value data in one SQLite table, with each value saved as JSON text produced
 * by Gson. `initialize` must run first to open the connection and create the table; `shutdown`
 * stops the worker and sets the connection to null, so later calls fail with
 * IllegalStateException. Every public data method queues its work on a single daemon worker thread
 * and also holds `connectionLock` while touching the connection. Names are validated inside each
 * task; only `set`, `get` and `batch` also pass through the per-addon rate limiter. Failures
 * surface as exceptionally completed futures rather than as exceptions thrown to the caller.
 */
package mip.core.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mip.core.logging.MIPLogger;

/**
 * Storage service for addon data persistence.
 * Uses SQLite database with JSON serialization.
 * All operations are async with CompletableFuture.
 */
public final class StorageService {

    /**
     * Receives every database error in addition to the exception carried by the failing future,
     * and records startup and shutdown.
     */
    private final MIPLogger logger;
    private final File databaseFile;
    /**
     * Single worker thread, so queued operations run one at a time in submission order.
     */
    private final ExecutorService executor;
    private final Gson gson;
    /**
     * Null until `initialize` and again after `shutdown`; it is only read or replaced while
     * holding `connectionLock`.
     */
    private Connection connection;
    /**
     * Guards `connection` so that `initialize` and `shutdown` cannot replace or close it while a
     * task on the worker is using it.
     */
    private final Object connectionLock = new Object();

    // Rate limiting per addon (max 100 ops/second)
    private final Map<String, RateLimiter> rateLimiters = new ConcurrentHashMap<>();
    /**
     * Also sets the length of each RateLimiter's timestamp ring, so changing it changes both the
     * limit and the memory per addon.
     */
    private final int maxOpsPerSecond = 100;

    /**
     * Create storage service.
     * @param logger Logger for storage operations
     * @param dataFolder Data folder for database file
     */
    public StorageService(MIPLogger logger, File dataFolder) {
        // The constructor opens nothing; no database access happens until `initialize` is called.
        this.logger = logger;
        this.databaseFile = new File(dataFolder, "storage.db");
        // Daemon threads do not keep the JVM alive, so tasks still queued at exit are dropped
        // unless `shutdown` runs first and drains them.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MIP-Storage");
            t.setDaemon(true);
            return t;
        });
        // Pretty printing only adds whitespace to the stored JSON text; reading it back with
        // `fromJson` is unaffected.
        this.gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    }

    /**
     * Initialize the storage database.
     * Creates tables if they don't exist.
     */
    public void initialize() {
        // Runs on the caller's thread, not on the executor, and holds the lock so no queued task
        // can see a half-set-up connection.
        synchronized (connectionLock) {
            try {
                // A missing driver throws ClassNotFoundException, which the generic catch below
                // turns into the RuntimeException.
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
                // `batch` switches auto-commit off and back on, and every other method depends on
                // it being on so that each single statement is committed immediately.
                connection.setAutoCommit(true);

                // Create storage table
                createTable("CREATE TABLE IF NOT EXISTS mip_storage (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "addon TEXT NOT NULL," +
                    "collection TEXT NOT NULL," +
                    "key TEXT NOT NULL," +
                    "value TEXT," +
                    "created_at INTEGER NOT NULL," +
                    "updated_at INTEGER NOT NULL," +
                    "UNIQUE(addon, collection, key)" +
                    ")");

                // Create indexes
                createIndex("CREATE INDEX IF NOT EXISTS idx_addon_collection ON mip_storage(addon, collection)");
                // `idx_addon_collection` serves the two-column filters in `getAll` and
                // `deleteCollection`. The table's UNIQUE(addon, collection, key) constraint is the
                // conflict target the upserts in `set` and `batch` depend on.
                createIndex("CREATE INDEX IF NOT EXISTS idx_key ON mip_storage(key)");

                logger.info("Storage service initialized: " + databaseFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error("Failed to initialize storage service", e);
                // Rethrown unchecked so the caller's startup fails immediately instead of each
                // later operation failing on its own.
                throw new RuntimeException("Storage initialization failed", e);
            }
        }
    }

    /**
     * Create a table if it doesn't exist.
     */
    private void createTable(String sql) throws SQLException {
        // Called only from `initialize`, which already holds `connectionLock`.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Create an index if it doesn't exist.
     */
    private void createIndex(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Set a value asynchronously.
     * @param addon Addon ID
     * @param collection Collection name
     * @param key Storage key
     * @param value Value to store (will be JSON serialized)
     * @return CompletableFuture that completes when done
     */
    public CompletableFuture<Void> set(String addon, String collection, String key, Object value) {
        // Validation, rate-limit and database errors are all thrown on the worker thread, so they
        // arrive as a future completed exceptionally (wrapped in CompletionException), not as a
        // throw from `set` itself.
        return CompletableFuture.runAsync(() -> {
            // Validate inputs
            validateName(addon, "addon");
            validateName(collection, "collection");
            validateName(key, "key");
            // Runs after validation, so a call with an invalid name is rejected without using up
            // one of the addon's slots.
            checkRateLimit(addon);

            synchronized (connectionLock) {
                // The check is made under the lock, so a task queued before `shutdown` but run
                // after it fails cleanly instead of using a closed connection.
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    // Gson serializes a null value as the text "null", so the row still exists and
                    // `exists` reports true for it.
                    String json = gson.toJson(value);
                    // On a first insert both timestamps get this value; on conflict only
                    // `updated_at` is rewritten, so `created_at` keeps the time of the original
                    // insert.
                    long now = System.currentTimeMillis();

                    // Upsert (insert or replace)
                    String sql = "INSERT INTO mip_storage " +
                        "(addon, collection, key, value, created_at, updated_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?) " +
                        "ON CONFLICT(addon, collection, key) DO UPDATE SET " +
                        "value = ?, updated_at = ?";

                    // Parameters 7 and 8 repeat the JSON and time because the DO UPDATE clause has
                    // its own placeholders, separate from the VALUES list.
                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        stmt.setString(1, addon);
                        stmt.setString(2, collection);
                        stmt.setString(3, key);
                        stmt.setString(4, json);
                        stmt.setLong(5, now);
                        stmt.setLong(6, now);
                        stmt.setString(7, json);
                        stmt.setLong(8, now);
                        stmt.executeUpdate();
                    }

                } catch (SQLException e) {
                    logger.error("Failed to set value: " + addon + "." + collection + "." + key, e);
                    throw new RuntimeException("Database error", e);
                }
            }
        }, executor);
    }

    /**
     * Get a value asynchronously.
     * Returns null if key doesn't exist.
     * @param addon Addon ID
     * @param collection Collection name
     * @param key Storage key
     * @param type Expected type for deserialization
     * @return CompletableFuture with value or null
     */
    public <T> CompletableFuture<T> get(String addon, String collection, String key, Class<T> type) {
        // Like `set`, every failure, including rate limiting, completes the returned future
        // exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            // Validate inputs
            validateName(addon, "addon");
            validateName(collection, "collection");
            validateName(key, "key");
            checkRateLimit(addon);

            synchronized (connectionLock) {
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    String sql = "SELECT value FROM mip_storage " +
                        "WHERE addon = ? AND collection = ? AND key = ?";
                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        stmt.setString(1, addon);
                        stmt.setString(2, collection);
                        stmt.setString(3, key);

                        try (ResultSet rs = stmt.executeQuery()) {
                            // The UNIQUE constraint allows at most one matching row, so a single
                            // `next` is enough.
                            if (rs.next()) {
                                String json = rs.getString("value");
                                // If the stored JSON does not fit `type`, Gson throws an unchecked
                                // exception that the SQLException handler does not catch, so it
                                // fails the future directly.
                                return gson.fromJson(json, type);
                            }
                        }
                    }
                    // A missing key and a stored null both yield null here; `exists` tells the two
                    // apart.
                    return null;

                } catch (SQLException e) {
                    logger.error("Failed to get value: " + addon + "." + collection + "." + key, e);
                    throw new RuntimeException("Database error", e);
                }
            }
        }, executor);
    }

    /**
     * Get all values in a collection.
     * @param addon Addon ID
     * @param collection Collection name
     * @return CompletableFuture with map of key-value pairs
     */
    public CompletableFuture<Map<String, Object>> getAll(String addon, String collection) {
        // Not rate limited, unlike `set` and `get`.
        return CompletableFuture.supplyAsync(() -> {
            // Validate inputs
            validateName(addon, "addon");
            validateName(collection, "collection");

            // An empty collection yields an empty map, never null.
            Map<String, Object> result = new HashMap<>();

            synchronized (connectionLock) {
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    String sql = "SELECT key, value FROM mip_storage " +
                        "WHERE addon = ? AND collection = ?";

                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        stmt.setString(1, addon);
                        stmt.setString(2, collection);

                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                String key = rs.getString("key");
                                String json = rs.getString("value");
                                // With Object.class Gson builds generic types: JSON objects become
                                // maps, arrays become lists and numbers become Double, so a stored
                                // 5 comes back as 5.0.
                                Object value = gson.fromJson(json, Object.class);
                                result.put(key, value);
                            }
                        }
                    }

                } catch (SQLException e) {
                    logger.error("Failed to get all values: " + addon + "." + collection, e);
                    throw new RuntimeException("Database error", e);
                }
            }

            return result;
        }, executor);
    }

    /**
     * Delete a value asynchronously.
     * @param addon Addon ID
     * @param collection Collection name
     * @param key Storage key
     * @return CompletableFuture that completes when done
     */
    public CompletableFuture<Void> delete(String addon, String collection, String key) {
        // Not rate limited, and deleting a key that does not exist simply affects zero rows.
        return CompletableFuture.runAsync(() -> {
            // Validate inputs
            validateName(addon, "addon");
            validateName(collection, "collection");
            validateName(key, "key");

            synchronized (connectionLock) {
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    String sql = "DELETE FROM mip_storage " +
                        "WHERE addon = ? AND collection = ? AND key = ?";

                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        stmt.setString(1, addon);
                        stmt.setString(2, collection);
                        stmt.setString(3, key);
                        stmt.executeUpdate();
                    }

                } catch (SQLException e) {
                    // The error is only logged and not rethrown, so the future completes normally
                    // even when the delete failed, unlike `set`.
                    logger.error("Failed to delete value: " + addon + "." + collection + "." + key, e);
                }
            }
        }, executor);
    }

    /**
     * Delete all values in a collection asynchronously.
     * @param addon Addon ID
     * @param collection Collection name
     * @return CompletableFuture that completes when done
     */
    public CompletableFuture<Void> deleteCollection(String addon, String collection) {
        // Removes every key of one addon's collection in a single statement; it is not rate
        // limited.
        return CompletableFuture.runAsync(() -> {
            // Validate inputs
            validateName(addon, "addon");
            validateName(collection, "collection");

            synchronized (connectionLock) {
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    String sql = "DELETE FROM mip_storage " +
                        "WHERE addon = ? AND collection = ?";

                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        stmt.setString(1, addon);
                        stmt.setString(2, collection);
                        stmt.executeUpdate();
                    }

                } catch (SQLException e) {
                    // As in `delete`, a failure is logged only and the future still completes
                    // normally.
                    logger.error("Failed to delete collection: " + addon + "." + collection, e);
                }
            }
        }, executor);
    }

    /**
     * Check if a key exists.
     * @param addon Addon ID
     * @param collection Collection name
     * @param key Storage key
     * @return CompletableFuture with boolean result
     */
    public CompletableFuture<Boolean> exists(String addon, String collection, String key) {
        // Not rate limited, and a stored JSON null still counts as existing.
        return CompletableFuture.supplyAsync(() -> {
            // Validate inputs
            validateName(addon, "addon");
            validateName(collection, "collection");
            validateName(key, "key");

            synchronized (connectionLock) {
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    String sql = "SELECT 1 FROM mip_storage " +
                        "WHERE addon = ? AND collection = ? AND key = ? LIMIT 1";

                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        stmt.setString(1, addon);
                        stmt.setString(2, collection);
                        stmt.setString(3, key);

                        try (ResultSet rs = stmt.executeQuery()) {
                            // The query selects a constant with LIMIT 1, so this only tests
                            // whether a row exists without reading the value.
                            return rs.next();
                        }
                    }

                } catch (SQLException e) {
                    logger.error("Failed to check existence: " + addon + "." + collection + "." + key, e);
                    throw new RuntimeException("Database error", e);
                }
            }
        }, executor);
    }

    /**
     * Batch set multiple values.
     * @param addon Addon ID
     * @param collection Collection name
     * @param values Map of key-value pairs
     * @return CompletableFuture that completes when done
     */
    public CompletableFuture<Void> batch(String addon, String collection, Map<String, Object> values) {
        // Every key is validated before the database is touched, so one bad key rejects the whole
        // batch with nothing written.
        return CompletableFuture.runAsync(() -> {
            // Validate inputs, as set does for each row
            validateName(addon, "addon");
            validateName(collection, "collection");
            values.keySet().forEach(key -> validateName(key, "key"));
            // A batch uses a single rate-limit slot however many entries it writes.
            checkRateLimit(addon);

            synchronized (connectionLock) {
                if (connection == null) {
                    throw new IllegalStateException("Storage service not initialized or already shutdown");
                }
                try {
                    // Runs the whole batch in one transaction, so either every entry is written or
                    // none is.
                    connection.setAutoCommit(false);

                    String sql = "INSERT INTO mip_storage " +
                        "(addon, collection, key, value, created_at, updated_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?) " +
                        "ON CONFLICT(addon, collection, key) DO UPDATE SET " +
                        "value = ?, updated_at = ?";

                    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                        // Every row in the batch shares one timestamp.
                        long now = System.currentTimeMillis();

                        for (Map.Entry<String, Object> entry : values.entrySet()) {
                            String json = gson.toJson(entry.getValue());

                            stmt.setString(1, addon);
                            stmt.setString(2, collection);
                            stmt.setString(3, entry.getKey());
                            stmt.setString(4, json);
                            stmt.setLong(5, now);
                            stmt.setLong(6, now);
                            stmt.setString(7, json);
                            stmt.setLong(8, now);

                            stmt.addBatch();
                        }

                        stmt.executeBatch();
                        connection.commit();

                    } catch (SQLException e) {
                        // Undo any rows already applied, then rethrow so the outer handler logs
                        // the failure and fails the future.
                        connection.rollback();
                        throw e;
                    } finally {
                        // Restores auto-commit after a success or a failure; otherwise later `set`
                        // and `delete` writes would sit in an open transaction and never be
                        // committed.
                        connection.setAutoCommit(true);
                    }

                } catch (SQLException e) {
                    logger.error("Failed to execute batch: " + addon + "." + collection, e);
                    throw new RuntimeException("Batch operation failed", e);
                }
            }
        }, executor);
    }

    /**
     * Shutdown the storage service.
     * Closes database connection and executor.
     */
    public void shutdown() {
        // Drains the executor before closing the connection, so tasks already queued can finish
        // against an open database.
        logger.info("Shutting down storage service...");

        // Shutdown executor
        executor.shutdown();
        try {
            // Queued tasks get up to 5 seconds; after that `shutdownNow` interrupts the running
            // task and discards the queue, with 2 more seconds allowed.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warn("Storage executor did not terminate in time, forcing shutdown");
                executor.shutdownNow();
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    logger.error("Storage executor did not terminate after forced shutdown");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see that this thread was
            // interrupted.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // Close database
        synchronized (connectionLock) {
            // If the executor timed out, a task may still be holding the lock, and this block
            // waits until that task releases it.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                    logger.info("Storage service shut down successfully");
                }
            } catch (SQLException e) {
                logger.error("Failed to close database connection", e);
            } finally {
                // Cleared even if `close` failed, so every later operation fails the null check
                // instead of reaching a broken connection.
                connection = null;
            }
        }
    }

    /**
     * Check rate limit for addon.
     * Enforces max 100 ops/second.
     */
    private void checkRateLimit(String addon) {
        // `computeIfAbsent` on the concurrent map creates exactly one limiter per addon even when
        // calls race. Entries are never removed, so the map grows with each distinct addon ID.
        RateLimiter limiter = rateLimiters.computeIfAbsent(addon, k -> new RateLimiter(maxOpsPerSecond));
        if (!limiter.tryAcquire()) {
            // Thrown on the worker thread, so the caller sees it as the operation's failed future.
            throw new RuntimeException("Rate limit exceeded for addon: " + addon + " (max " + maxOpsPerSecond + " ops/second)");
        }
    }

    /**
     * Validate addon, collection, or key name.
     */
    private void validateName(String name, String type) {
        // Checks run in order: null or empty, then the allowed characters, then length. For
        // example, "player_data-1" passes, "a.b" fails the character check, and a 65-letter name
        // passes the pattern but fails the length check.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException(type + " name cannot be null or empty");
        }
        // Only alphanumerics, underscore and hyphen are allowed
        if (!name.matches("[a-zA-Z0-9_-]+")) {
            throw new IllegalArgumentException(
                type + " name contains invalid characters: " + name +
                " (only alphanumeric, underscore, and hyphen allowed)"
            );
        }
        // Prevent extremely long names
        if (name.length() > 64) {
            throw new IllegalArgumentException(type + " name too long: " + name.length() + " characters (max 64)");
        }
    }

    /**
     * Simple rate limiter using sliding window.
     * Max 100 ops/second per addon.
     */
    private static class RateLimiter {
        private final int maxOps;
        /**
         * A ring of the last `maxOps` acquisition times. It starts as zeros, which lie far outside
         * the window, so the first `maxOps` calls always succeed.
         */
        private final long[] timestamps;
        private int index = 0;

        RateLimiter(int maxOpsPerSecond) {
            this.maxOps = maxOpsPerSecond;
            this.timestamps = new long[maxOpsPerSecond];
        }

        /**
         * Synchronized because calls for the same addon can reach this limiter from different
         * threads.
         */
        synchronized boolean tryAcquire() {
            long now = System.currentTimeMillis();
            // `timestamps[index]` is the time of the acquisition made `maxOps` calls ago. With 100
            // slots, if that call was at t=0, a call at t=900 sees 0 > -100 and is refused, while
            // a call at t=1000 sees 0 > 0 false and is allowed.
            long oldestAllowed = now - 1000; // 1 second window

            // Check if oldest timestamp is outside the window
            if (timestamps[index] > oldestAllowed) {
                // A refused call records nothing and does not advance the index, so refusals do
                // not push the window forward.
                return false; // Rate limit exceeded
            }

            // Update timestamp and advance index
            timestamps[index] = now;
            // Wraps back to slot 0 after `maxOps - 1`, which keeps the oldest timestamp always at
            // `index`.
            index = (index + 1) % maxOps;
            return true;
        }
    }
}
