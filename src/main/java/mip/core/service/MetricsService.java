/*
 * Collects named counters, cumulative timers and free-form gauges from callers, and adds live
 * server and JVM figures when a snapshot is requested. getAllMetrics merges everything into one
 * flat map whose keys carry a counter., timer., gauge. or system. prefix. getReport groups that
 * map back into sections by those prefixes. Uptime counts from construction or from the last
 * reset, which also empties all three stores.
 */
package mip.core.service;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import mip.core.logging.MIPLogger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Metrics service for collecting and reporting performance metrics
 */
public final class MetricsService {
    private final MIPLogger logger;
    private final Plugin plugin;
    private final Map<String, AtomicLong> counters;
    private final Map<String, AtomicLong> timers;
    private final Map<String, Object> gauges;
    /**
     * Not final because reset moves the uptime baseline forward.
     */
    private long startTime;
    
    public MetricsService(MIPLogger logger, Plugin plugin) {
        this.logger = logger;
        this.plugin = plugin;
        this.counters = new HashMap<>();
        this.timers = new HashMap<>();
        this.gauges = new HashMap<>();
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * Increment a counter
     */
    public void increment(String metric) {
        // The first increment of a new name creates its counter at zero, so that name then reads
        // 1.
        counters.computeIfAbsent(metric, k -> new AtomicLong(0)).incrementAndGet();
    }
    
    /**
     * Increment a counter by value
     */
    public void increment(String metric, long value) {
        // A negative value is added as given and lowers the counter.
        counters.computeIfAbsent(metric, k -> new AtomicLong(0)).addAndGet(value);
    }
    
    /**
     * Record time
     */
    public void recordTime(String metric, long milliseconds) {
        // Times under one name are summed, not averaged: recording 40 and then 60 ms reads back
        // 100.
        timers.computeIfAbsent(metric, k -> new AtomicLong(0)).addAndGet(milliseconds);
    }
    
    /**
     * Set gauge value
     */
    public void gauge(String metric, Object value) {
        // A later value for the same name replaces the earlier one.
        gauges.put(metric, value);
    }
    
    /**
     * Get counter value
     */
    public long getCounter(String metric) {
        AtomicLong counter = counters.get(metric);
        // Names never recorded read as 0 rather than failing.
        return counter != null ? counter.get() : 0;
    }
    
    /**
     * Get timer value
     */
    public long getTimer(String metric) {
        AtomicLong timer = timers.get(metric);
        return timer != null ? timer.get() : 0;
    }
    
    /**
     * Get gauge value
     */
    public Object getGauge(String metric) {
        // Unlike counters and timers, an unknown gauge returns null.
        return gauges.get(metric);
    }
    
    /**
     * Get all metrics
     */
    public Map<String, Object> getAllMetrics() {
        // Counter and timer values are copied out as plain longs, so later increments don't change
        // the returned map.
        Map<String, Object> all = new HashMap<>();
        
        // Add counters
        counters.forEach((key, value) -> all.put("counter." + key, value.get()));
        
        // Add timers
        timers.forEach((key, value) -> all.put("timer." + key, value.get()));
        
        // Add gauges
        gauges.forEach((key, value) -> all.put("gauge." + key, value));
        
        // Add system metrics
        all.put("system.uptime", System.currentTimeMillis() - startTime);
        // These system figures are read at call time, so two calls can return different values.
        all.put("system.players", Bukkit.getOnlinePlayers().size());
        all.put("system.tps", getTPS());
        all.put("system.memory.used", getUsedMemory());
        all.put("system.memory.max", Runtime.getRuntime().maxMemory());
        all.put("system.threads", Thread.activeCount());
        
        return all;
    }
    
    /**
     * Reset all metrics
     */
    public void reset() {
        counters.clear();
        timers.clear();
        gauges.clear();
        startTime = System.currentTimeMillis();
        logger.info("Metrics reset");
    }
    
    /**
     * Get metrics report as string
     */
    public String getReport() {
        StringBuilder report = new StringBuilder();
        report.append("═══════════════════════════════════════\n");
        report.append("MIP Metrics Report\n");
        report.append("═══════════════════════════════════════\n\n");
        
        Map<String, Object> metrics = getAllMetrics();
        
        report.append("COUNTERS:\n");
        // Entries within each section print in no fixed order because the map is a HashMap. The
        // substring lengths 8, 6, 6 and 7 equal the lengths of the four prefixes, so only the bare
        // metric name is printed.
        metrics.entrySet().stream()
            .filter(e -> e.getKey().startsWith("counter."))
            .forEach(e -> report.append("  ").append(e.getKey().substring(8)).append(": ").append(e.getValue()).append("\n"));
        
        report.append("\nTIMERS (ms):\n");
        metrics.entrySet().stream()
            .filter(e -> e.getKey().startsWith("timer."))
            .forEach(e -> report.append("  ").append(e.getKey().substring(6)).append(": ").append(e.getValue()).append("\n"));
        
        report.append("\nGAUGES:\n");
        metrics.entrySet().stream()
            .filter(e -> e.getKey().startsWith("gauge."))
            .forEach(e -> report.append("  ").append(e.getKey().substring(6)).append(": ").append(e.getValue()).append("\n"));
        
        report.append("\nSYSTEM:\n");
        metrics.entrySet().stream()
            .filter(e -> e.getKey().startsWith("system."))
            .forEach(e -> report.append("  ").append(e.getKey().substring(7)).append(": ").append(formatValue(e.getKey(), e.getValue())).append("\n"));
        
        return report.toString();
    }
    
    /**
     * Format value for display
     */
    private String formatValue(String key, Object value) {
        if (value instanceof Long v) {
            // Memory values (bytes) take GB or MB, the uptime (milliseconds) takes min. For
            // example, 2_500_000_000 bytes give "2.50 GB" and an uptime of 90_000 gives "1.50
            // min". Integer and Double values, such as players, threads and tps, skip this and
            // print with toString.
            boolean memory = key.startsWith("system.memory.");
            if (memory && v > 1_000_000_000) {
                return String.format("%.2f GB", v / 1_000_000_000.0);
            } else if (memory && v > 1_000_000) {
                return String.format("%.2f MB", v / 1_000_000.0);
            } else if (!memory && v > 60_000) {
                return String.format("%.2f min", v / 60_000.0);
            }
        }
        return value.toString();
    }
    
    /**
     * Get server TPS (approximate)
     */
    private double getTPS() {
        try {
            // Reflection calls a getServer method on the Bukkit server object to reach the
            // underlying server, then reads its recentTps field and reports the first element.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            // recentTps may be a primitive double[], so read it reflectively
            Object tps = server.getClass().getField("recentTps").get(server);
            return ((Number) Array.get(tps, 0)).doubleValue();
        } catch (Exception e) {
            // Any reflection failure, such as a server lacking this method or field, reports 20
            // ticks per second.
            return 20.0; // Default assumption
        }
    }
    
    /**
     * Get used memory
     */
    private long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Allocated heap minus free heap gives the bytes in use; for example, 500_000_000 total
        // and 200_000_000 free give 300_000_000, which formatValue shows as 300.00 MB.
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
