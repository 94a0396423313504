/*
 * Writes addon jars into the addons folder before each start, then checks the log lines and the
 * load and enable order recorded in EVENTS. It covers dependency order and version checks, jars
 * with a missing or wrong addon.yml, and names in the disabled list of config.yml.
 */
package mip.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Loading the jars in addons/ at start: dependencies, faulty jars and disabled addons.
 */
class AddonLoadingTest extends ServerTest {

    @Test
    void dependencyLoadsBeforeItsDependentAndBothEnable() throws Exception {
        // Both file orders, so that the dependent is listed first in one of them
        for (String[] files : new String[][] {{"A", "B"}, {"B", "A"}}) {
            // EVENTS is static, so each round clears it; in the second round A.jar and B.jar are
            // overwritten with the other addon.
            EVENTS.clear();
            jar(data().resolve("addons/" + files[0] + ".jar"), "name: Shop\nmain: " + Shop.class.getName()
                    + "\ndepend:\n  - Core:2.0\nsoftdepend:\n  - Bank\n", Shop.class);
            jar(data().resolve("addons/" + files[1] + ".jar"), "name: Core\nversion: 2.3.1\nmain: "
                    + Core.class.getName() + "\n", Core.class);
            start();
            // Only the first two events are fixed: Core must load before Shop, which requires it
            // at version 2.0, and 2.3.1 meets that requirement.
            assertEquals(List.of("load Core", "load Shop"), EVENTS.subList(0, 2));
            assertTrue(EVENTS.containsAll(List.of("enable Core", "enable Shop")));
            // The missing soft dependency Bank only yields this message; Shop still loads.
            assertTrue(log.contains("Addon Shop has optional dependency Bank which is not loaded"));
            stop();
        }
    }

    @Test
    void unmetDependencyLoadsNoAddon() throws Exception {
        addon("Shop", "1.0", Shop.class, "depend:\n  - Core:2.0\n");
        addon("Broken", "1.0", Broken.class, "");
        // Shop's unmet dependency stops every addon, so even Broken, which needs nothing, never
        // loads.
        start();
        assertTrue(log.contains("Addon Shop requires Core but it's not loaded"));
        assertTrue(EVENTS.isEmpty());
        stop();

        addon("Core", "1.9", Core.class, "");
        start();
        // The version compared is the '1.9' from Core's addon.yml, not the 2.3.1 that its class
        // reports.
        assertTrue(log.contains("Addon Shop requires Core version 2.0 but found 1.9"));
        assertTrue(EVENTS.isEmpty());
    }

    @Test
    void faultyJarsAreReportedAndSkipped() throws Exception {
        jar(data().resolve("addons/NoYml.jar"), null, Shop.class);
        jar(data().resolve("addons/NoMain.jar"), "name: NoMain\nversion: '1.0'\n");
        jar(data().resolve("addons/NotAddon.jar"), "name: NotAddon\nmain: java.lang.Object\n");
        addon("Shop", "1.0", Shop.class, "");
        start();
        assertTrue(log.contains("JAR NoYml.jar missing addon.yml inside"));
        assertTrue(log.contains("Addon NoMain missing 'main' in addon.yml"));
        assertTrue(log.contains("Main class does not implement Addon interface: java.lang.Object"));
        // Each faulty jar is logged and skipped, and only Shop loads and enables.
        assertEquals(List.of("load Shop", "enable Shop"), EVENTS);
    }

    @Test
    void addonInDisabledListIsSkipped() throws Exception {
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), "addons:\n  disabled: [Shop]\n");
        addon("Shop", "1.0", Shop.class, "");
        addon("Core", "2.3.1", Core.class, "");
        start();
        assertTrue(log.contains("Skipping disabled addon: Shop"));
        assertEquals(List.of("load Core", "enable Core"), EVENTS);
    }
}
