/*
 * Tests the services an addon gets from its AddonContext, on a server started with one addon,
 * Shop, before each test. Each test reaches a service through the context and drives it through
 * its normal calls. Many tests then call stop() to check what disabling Shop undoes: its config,
 * its event subscriptions, its registered tasks, its listeners and its command executors. The
 * server, folder, CONTEXTS, addon and start helpers come from ServerTest.
 */
package mip.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import mip.core.addon.AddonContext;
import mip.core.service.ColorService;
import mip.core.service.ConfigService;
import mip.core.service.EventBusService;
import mip.core.service.MetricsService;
import mip.core.service.SchedulerService;
import mip.core.service.StorageService;
import mip.core.service.TranslationService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The services an addon reaches through its context, and what is undone when it is disabled.
 */
class ServicesTest extends ServerTest {
    /**
     * Shop's context, fetched fresh for each test from the contexts recorded once the server has
     * started.
     */
    private AddonContext context;

    @BeforeEach
    void startWithShop() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        start();
        context = CONTEXTS.get("Shop");
    }

    @Test
    void storageKeepsValuesPerCollection() throws Exception {
        StorageService storage = context.getStorageService();
        // Every storage call answers a future, and get() waits for it, so each assertion sees the
        // writes made before it.
        storage.set("Shop", "prices", "apple", 3).get();
        storage.batch("Shop", "prices", Map.of("pear", 4, "plum", "five")).get();
        assertEquals(3, storage.get("Shop", "prices", "apple", Integer.class).get());
        // getAll answers numbers as doubles (3 stored, 3.0 read back), while get with
        // Integer.class above turns the same value back into 3; the string value stays as it was.
        assertEquals(Map.of("apple", 3.0, "pear", 4.0, "plum", "five"), storage.getAll("Shop", "prices").get());
        storage.delete("Shop", "prices", "apple").get();
        assertFalse(storage.exists("Shop", "prices", "apple").get());
        assertTrue(storage.exists("Shop", "prices", "pear").get());
        // Deleting the collection leaves getAll empty rather than failing, and a get on a key that
        // was in it answers null.
        storage.deleteCollection("Shop", "prices").get();
        assertEquals(Map.of(), storage.getAll("Shop", "prices").get());
        assertNull(storage.get("Shop", "prices", "pear", Integer.class).get());
    }

    @Test
    void storageRefusesBadNamesAndTooManyOperations() throws Exception {
        StorageService storage = context.getStorageService();
        // The names tried are empty, containing a space, holding a path step and 65 characters
        // long, and each is refused; the refusal comes as an IllegalArgumentException inside the
        // failed future, not thrown by set itself.
        for (String name : new String[] {"", "a b", "../x", "x".repeat(65)}) {
            ExecutionException e = assertThrows(ExecutionException.class, () -> storage.set("Shop", name, "k", 1).get());
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        List<CompletableFuture<Integer>> reads = new ArrayList<>();
        // The 150 reads for the addon name Burst are issued without waiting and go over its rate
        // limit: the last one fails with the rate-limit message, while the first still completes,
        // with null since nothing was stored.
        for (int i = 0; i < 150; i++) {
            reads.add(storage.get("Burst", "c", "k", Integer.class));
        }
        ExecutionException limited = assertThrows(ExecutionException.class, () -> reads.get(149).get());
        assertTrue(limited.getCause().getMessage().startsWith("Rate limit exceeded for addon: Burst"));
        assertNull(reads.get(0).get());
    }

    @Test
    void configLoadsSavesReloadsAndUnloads() throws Exception {
        ConfigService configs = context.getConfigService();
        // loadConfig reads the YAML from a stream, and the FileConfiguration it returns is the one
        // saveConfig writes, so the tax.rate set on it survives reloadConfig.
        FileConfiguration config = configs.loadConfig("Shop", new ByteArrayInputStream("currency: gold\n".getBytes()));
        assertEquals("gold", config.getString("currency"));
        config.set("tax.rate", 5);
        configs.saveConfig("Shop");
        assertEquals(5, configs.reloadConfig("Shop").getInt("tax.rate", 0));
        // Bank never loaded a config, so reloading it answers null; after stop(), Shop's config is
        // gone as well.
        assertNull(configs.reloadConfig("Bank"));
        stop();
        assertNull(configs.getConfig("Shop"));
    }

    @Test
    void eventBusDeliversUntilTheSubscriberIsDisabled() {
        EventBusService events = context.getEventBusService();
        List<String> received = new CopyOnWriteArrayList<>();
        // Bank's handler expects an Integer and Shop's a String; publishing the String apple
        // leaves only apple in the list, so nothing from Bank's handler is added while Shop's
        // still receives it.
        events.<Integer>subscribe("sale", "Bank", amount -> received.add("bad " + (amount + 1)));
        events.<String>subscribe("sale", "Shop", received::add);
        events.publish("sale", "Bank", "apple");
        assertEquals(List.of("apple"), received);
        // Disabling Shop removes only its own subscription: the next publish reaches nothing that
        // records, and Bank's subscription is the one still counted.
        stop();
        events.publish("sale", "Bank", "pear");
        assertEquals(List.of("apple"), received);
        assertEquals(1, events.getSubscriberCount("sale"));
    }

    @Test
    void schedulerRunsTasksAndCancelsTheAddonsAtDisable() throws Exception {
        SchedulerService scheduler = context.getSchedulerService();
        CountDownLatch ran = new CountDownLatch(2);
        List<String> threads = new CopyOnWriteArrayList<>();
        // runTask goes to the single main thread and runTaskLaterAsync, one tick later, to the
        // async pool; the names checked below are the ones the scheduler gives its threads, and
        // the sync task, queued with no delay, is expected to record first.
        scheduler.runTask(() -> {
            threads.add(Thread.currentThread().getName());
            ran.countDown();
        });
        scheduler.runTaskLaterAsync(() -> {
            threads.add(Thread.currentThread().getName());
            ran.countDown();
        }, 1);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("Server thread", "Scheduler async"), threads);

        CountDownLatch ticks = new CountDownLatch(3);
        // One timer runs every tick and must fire at least three times, and the other would first
        // run only after 20 ticks; cancelTask by name stops only the second, and stop() then
        // cancels the first, which is still registered for Shop.
        BukkitTask timer = scheduler.runTaskTimerAsync(ticks::countDown, 0, 1);
        BukkitTask other = scheduler.runTaskTimer(() -> { }, 20, 20);
        scheduler.registerTask("Shop", "timer", timer);
        scheduler.registerTask("Shop", "other", other);
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        scheduler.cancelTask("Shop", "other");
        assertTrue(other.isCancelled());
        assertFalse(timer.isCancelled());
        stop();
        assertTrue(timer.isCancelled());
    }

    @Test
    void containerListenersAndCommandsAreUndoneAtDisable() {
        Listener listener = new Listener() { };
        CommandExecutor executor = (sender, command, label, args) -> {
            sender.sendMessage("shop command");
            return true;
        };
        // The Shop executor is bound to both mip and nothing; dispatching mip list reaches it and
        // returns the message it sent.
        context.getContainer().registerListener(listener);
        context.getContainer().registerCommand("mip", executor);
        context.getContainer().registerCommand("nothing", executor);
        assertTrue(Bukkit.getPluginManager().getListeners().contains(listener));
        assertEquals(List.of("shop command"), server.dispatch("mip list"));
        // Disabling Shop removes its listener from the plugin manager and clears the executor it
        // set on mip.
        stop();
        assertFalse(Bukkit.getPluginManager().getListeners().contains(listener));
        assertNull(Bukkit.getPluginCommand("mip").getExecutor());
    }

    @Test
    void translationsFillPlaceholdersAndColours() {
        // For locale fr, the name placeholder is filled with Bank; translateHex turns the &#F44336
        // colour code into §x followed by each hex digit with its own §, so F44336 becomes
        // §F§4§4§3§3§6.
        TranslationService lang = new TranslationService(context.getLogger(), folder.toFile(), "fr");
        String message = lang.get("status.notfound", "name", "Bank");
        assertEquals("&#F44336Addon not found: Bank", message);
        assertEquals("§x§F§4§4§3§3§6Addon not found: Bank", new ColorService().translateHex(message));
        // A key with no translation comes back as the key itself, and building the service wrote
        // messages_fr.yml under translations in the folder.
        assertEquals("no.such.key", lang.get("no.such.key"));
        assertTrue(folder.resolve("translations/messages_fr.yml").toFile().isFile());
    }

    @Test
    void metricsCountTimeAndReport() throws Exception {
        // MetricsService is reached through the core plugin, not through the context.
        MetricsService metrics = ((MIPPlugin) context.getCorePlugin()).getMetricsService();
        // Counters add up, 1 + 4 = 5, and a timer reports the total, 120 + 80 = 200, not the
        // average of 100; addons.enabled is 1 because only Shop is enabled.
        metrics.increment("sales");
        metrics.increment("sales", 4);
        metrics.recordTime("checkout", 120);
        metrics.recordTime("checkout", 80);
        metrics.gauge("open", true);
        assertEquals(5, metrics.getCounter("sales"));
        assertEquals(200, metrics.getTimer("checkout"));
        assertSame(Boolean.TRUE, metrics.getGauge("open"));
        assertEquals(1, metrics.getGauge("addons.enabled"));
        String report = metrics.getReport();
        assertTrue(report.contains("COUNTERS:\n  sales: 5\n"), report);
        assertTrue(report.contains("  checkout: 200\n"), report);
        assertTrue(report.contains("\nSYSTEM:\n  "), report);
        // An uptime of 20 minutes is a time, not a size in MB.
        Field startTime = MetricsService.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        // The start is set 20 * 60_000 = 1,200,000 ms back, so the report must show 20.0, and
        // memory.max must be a number followed by MB or GB.
        startTime.setLong(metrics, System.currentTimeMillis() - 20 * 60_000);
        report = metrics.getReport();
        assertTrue(report.contains("  uptime: 20.0"), report);
        assertTrue(report.matches("(?s).*  memory\\.max: [\\d.]+ [MG]B\n.*"), report);
    }
}
