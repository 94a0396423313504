/*
 * Starts the plugin in the console server and checks what start creates, registers and logs, and
 * that stop disables addons. It also tests the server version check and the update checks made at
 * enable. Those checks use a local HTTP server on a free port, whose URLs reach the plugin through
 * config.yml for the core and configs/Shop/update.txt for Shop.
 */
package mip.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import mip.core.version.VersionChecker;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class MIPPluginTest extends ServerTest {

    @Test
    void startCreatesItsFilesRegistersMipAndStopDisablesAddons() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        start();

        assertTrue(Files.isRegularFile(data().resolve("config.yml")));
        assertTrue(Files.isRegularFile(data().resolve("storage.db")));
        assertTrue(Files.isRegularFile(data().resolve("translations/messages_en.yml")));
        assertTrue(Files.isDirectory(data().resolve("addons")));
        assertNotNull(Bukkit.getPluginCommand("mip").getExecutor());
        assertTrue(log.contains("MIP successfully enabled with 1 addon(s)"));
        assertEquals("[load Shop, enable Shop]", EVENTS.toString());
        // No config.yml turns debug on here, so no line starts with [DEBUG].
        assertTrue(log.stream().noneMatch(line -> line.startsWith("[DEBUG]")));

        stop();
        // Stop adds the third event, after load and enable.
        assertEquals("disable Shop", EVENTS.get(2));
        assertTrue(log.contains("MIP disabled successfully"));
    }

    @Test
    void versionCheckerAcceptsFrom120Only() {
        // "1.20" without a third part still counts as compatible.
        assertTrue(VersionChecker.isCompatible(() -> new Server("1.20")));
        assertTrue(VersionChecker.isCompatible(() -> new Server("1.21.8")));
        assertFalse(VersionChecker.isCompatible(() -> new Server("1.19.4")));
    }

    @Test
    void updateChecksAtEnableReportNewerCoreAndAddonVersions() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // /core answers "1.1" and every other path answers "1.2.0", each with status 200.
            byte[] body = (exchange.getRequestURI().getPath().equals("/core") ? "1.1" : "1.2.0").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            Files.createDirectories(data());
            // Debug logging is turned on so that the registration line checked at the end is
            // written.
            Files.writeString(data().resolve("config.yml"), "logging:\n  debug: true\nupdates:\n  core-url: " + base + "/core\n");
            addon("Shop", "1.0", Shop.class, "");
            Files.createDirectories(data().resolve("configs/Shop"));
            Files.writeString(data().resolve("configs/Shop/update.txt"), base + "/shop\n");

            start();
            // The checks complete through futures that may finish after start returns, so logged()
            // polls for up to five seconds.
            assertTrue(logged("MIP Core update available: 1.0 -> 1.1"));
            // 1.2.0 beats 1.0 because the first parts tie and 2 exceeds the missing second part,
            // which counts as 0.
            assertTrue(logged("Update available for addon Shop: 1.0 -> 1.2.0"));
            assertTrue(log.contains("[DEBUG] Registered update checker for addon: Shop"));
        } finally {
            // Stopped in finally so that the port is released even when an assertion fails.
            http.stop(0);
        }
    }
}
