/*
 * Drives every /mip subcommand through ConsoleServer.dispatch, which returns the lines sent back,
 * and through tabComplete, using addon jars written by ServerTest. Tests that depend on which
 * addons are loaded write their jars before start, because addons are only read at start. The
 * disable, enable and delete commands act on jars and config.yml, and their saved state is read
 * back from disk.
 */
package mip.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import mip.core.addon.Addon;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Each /mip command, dispatched on the console server as a user types it.
 */
class CommandsTest extends ServerTest {

    @Test
    void usageForMipAndAddonAloneOrUnknown() throws Exception {
        start();
        List<String> usage = server.dispatch("mip");
        assertEquals("MIP commands:", usage.get(0));
        // Six lines: the header and five more. An unknown subcommand returns the same usage, as
        // does an unknown addon subcommand with its seven lines.
        assertEquals(6, usage.size());
        assertEquals(usage, server.dispatch("mip nothing"));
        List<String> addonUsage = server.dispatch("mip addon");
        assertEquals("MIP addon commands:", addonUsage.get(0));
        assertEquals(7, addonUsage.size());
        assertEquals(addonUsage, server.dispatch("mip addon nothing"));
    }

    @Test
    void listShowsEachAddonWithItsState() throws Exception {
        start();
        // With no jars the list is a single line; the server is then restarted so that the two new
        // jars are read.
        assertEquals(List.of("No addons loaded."), server.dispatch("mip list"));
        stop();
        addon("Shop", "1.0", Shop.class, "");
        addon("Broken", "1.0", Broken.class, "");
        start();
        List<String> list = server.dispatch("mip list");
        assertEquals("Loaded addons (2):", list.get(0));
        assertTrue(list.contains("- Shop v1.0 enabled"));
        // Broken is listed even though its onEnable threw, with the state error instead of
        // enabled.
        assertTrue(list.contains("- Broken v1.0 error"));
    }

    @Test
    void statusOfKnownAndUnknownAddon() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        start();
        // Author and description come from the AddonInfo that TestAddon builds.
        assertEquals(List.of("Addon Shop", "Version: 1.0", "Author: tester", "State: enabled",
                "Description: A test addon"), server.dispatch("mip status Shop"));
        assertEquals(List.of("Addon not found: Nope"), server.dispatch("mip status Nope"));
        // Without a name the command answers one line, whose text is not checked.
        assertEquals(1, server.dispatch("mip status").size());
    }

    @Test
    void reloadRunsTheAddonAgainOrReportsFailure() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        addon("Broken", "1.0", Broken.class, "");
        // This jar's file name carries a version and its addon.yml has none, yet the reload below
        // still finds it by the name Core.
        jar(data().resolve("addons/core-2.3.1.jar"), "name: Core\nmain: " + Core.class.getName() + "\n", Core.class);
        // Lazy's classes are in its jar alone, so they load through its own class loader, and its
        // onDisable loads one more of them.
        Path source = Files.createDirectories(folder.resolve("src/lazy")).resolve("Lazy.java");
        Files.writeString(source, "package lazy; import mip.core.addon.*; public class Lazy implements Addon {"
                + " public void onLoad() {} public void onEnable(AddonContext context) {}"
                + " public void onDisable() { new Runnable() { public void run() {} }.run(); }"
                + " public AddonInfo getInfo() { return new AddonInfo(\"Lazy\", \"1.0\", \"tester\", \"\"); } }");
        // Location of the classes that hold Addon, used as the class path so that the source
        // compiles; the compiler returns 0 on success.
        String core = Addon.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", core, "-d", folder.resolve("classes").toString(), source.toString()));
        // jar() copies class bytes through each class's own loader, so Lazy and its anonymous
        // class Lazy$1 are loaded here from the compiled folder.
        ClassLoader classes = new URLClassLoader(new URL[] { folder.resolve("classes").toUri().toURL() });
        jar(data().resolve("addons/Lazy.jar"), "name: Lazy\nmain: lazy.Lazy\n",
                classes.loadClass("lazy.Lazy"), classes.loadClass("lazy.Lazy$1"));
        start();
        EVENTS.clear();
        assertEquals(List.of("Reloading Shop...", "Reloaded Shop."), server.dispatch("mip reload Shop"));
        // A reload disables, loads and enables the addon, in that order.
        assertEquals(List.of("disable Shop", "load Shop", "enable Shop"), EVENTS);
        // The failure message is on the second line. Broken fails the same way because its
        // onEnable throws again.
        assertEquals("Could not reload Nope; see the server log.", server.dispatch("mip reload Nope").get(1));
        assertEquals("Could not reload Broken; see the server log.", server.dispatch("mip reload Broken").get(1));
        assertEquals(List.of("Reloading Core...", "Reloaded Core."), server.dispatch("mip reload Core"));
        assertEquals(List.of("Reloading Lazy...", "Reloaded Lazy."), server.dispatch("mip reload Lazy"));
    }

    @Test
    void healthReportsVersionAddonsStorageAndMemory() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        addon("Broken", "1.0", Broken.class, "");
        start();
        List<String> health = server.dispatch("mip health");
        assertEquals("MIP health:", health.get(0));
        String report = health.get(1);
        assertTrue(report.contains("Server: 1.21.8"), report);
        // Shop counts as enabled and Broken as in error, so two are loaded, one is enabled and one
        // is in error.
        assertTrue(report.contains("Addons: 2 loaded, 1 enabled, 1 in error (Broken)"), report);
        assertTrue(report.contains("Storage: OK"), report);
        // (?s) lets .* span the earlier lines, and matches must reach the end of the string, which
        // works because the Memory line is written last with no newline.
        assertTrue(report.matches("(?s).*Memory: \\d+ MB / \\d+ MB"), report);
    }

    @Test
    void addonListShowsJarsAndWhetherDisabled() throws Exception {
        start();
        assertEquals(List.of("No addon files installed."), server.dispatch("mip addon list"));
        addon("Shop", "1.0", Shop.class, "");
        // Bank's jar has no addon.yml. The expected list shows 2.1 for Bank-2.1.jar and unknown
        // for Shop.jar, whose name has no dash.
        jar(data().resolve("addons/Bank-2.1.jar"), null);
        server.dispatch("mip addon disable Bank");
        List<String> list = server.dispatch("mip addon list");
        assertEquals("Addon files (2):", list.get(0));
        assertTrue(list.contains("- Shop unknown enabled"));
        assertTrue(list.contains("- Bank 2.1 disabled"));
    }

    @Test
    void disableAndEnableAreSavedAndTakeEffectAtNextStart() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        start();
        assertEquals("Disabled Shop.", server.dispatch("mip addon disable Shop").get(0));
        assertEquals(List.of("That addon is already disabled."), server.dispatch("mip addon disable Shop"));
        // The disable is saved to config.yml at once, before any restart.
        assertEquals(List.of("Shop"), disabledOnDisk());
        stop();
        EVENTS.clear();
        start();
        // After the restart Shop is not loaded; the enable below only removes it from the saved
        // list.
        assertTrue(EVENTS.isEmpty());
        assertEquals("Enabled Shop.", server.dispatch("mip addon enable Shop").get(0));
        assertEquals(List.of("That addon is not disabled."), server.dispatch("mip addon enable Shop"));
        assertEquals(List.of(), disabledOnDisk());
    }

    @Test
    void deleteRemovesTheJarAndTheAddonsData() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        start();
        server.dispatch("mip addon disable Shop");
        assertEquals(List.of("Deleting Shop...", "Deleted Shop.", "Its jar and data were removed."),
                server.dispatch("mip addon delete Shop"));
        assertFalse(Files.exists(data().resolve("addons/Shop.jar")));
        // The delete removes the jar, the configs folder of that name and the addon's entry in the
        // disabled list.
        assertFalse(Files.exists(data().resolve("configs/Shop")));
        assertEquals(List.of(), disabledOnDisk());
        Path other = jar(data().resolve("addons/Shop-Extra.jar"), null);
        // Shop-Extra.jar shares the prefix but is not Shop's jar, so the delete fails and leaves
        // it in place.
        assertEquals("Could not delete the addon; is it installed?", server.dispatch("mip addon delete Shop").get(1));
        assertTrue(Files.exists(other));
    }

    @Test
    void tabCompletesSubCommandsAddonsAndJars() throws Exception {
        addon("Shop", "1.0", Shop.class, "");
        start();
        assertEquals(List.of("reload", "status", "list", "health", "addon"), server.tabComplete("mip "));
        assertEquals(List.of("Shop"), server.tabComplete("mip status "));
        assertEquals(List.of("install", "update", "list", "disable", "enable", "delete"),
                server.tabComplete("mip addon "));
        assertEquals(List.of("Shop"), server.tabComplete("mip addon delete "));
        assertEquals(List.of(), server.tabComplete("mip addon install "));
    }

    /**
     * Reads config.yml fresh from disk, so the checks see what was saved rather than state held by
     * the plugin.
     */
    private List<String> disabledOnDisk() {
        return YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile())
                .getStringList("addons.disabled");
    }
}
