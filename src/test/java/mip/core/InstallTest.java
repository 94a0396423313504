/*
 * Runs install and update through ReleaseServer, which serves jar files from folder/releases over
 * HTTP. Two system properties point the plugin's API and download requests at it. The tag folder
 * 1.21.x is the one chosen for the server's version, as the install message shows. Failures are
 * checked on the second line of each reply.
 */
package mip.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.github.ReleaseServer;

/**
 * /mip addon install and update against the GitHub releases stand-in.
 */
class InstallTest extends ServerTest {
    private ReleaseServer releases;
    private Path tag;

    @BeforeEach
    void serveReleases() throws Exception {
        tag = Files.createDirectories(folder.resolve("releases/example-owner/MIP/1.21.x"));
        releases = new ReleaseServer(folder.resolve("releases"), 0);
        // Set before each test and cleared after it, so this server's base URL does not carry into
        // other tests.
        System.setProperty("mip.github.api-base", releases.getBaseUrl());
        System.setProperty("mip.github.download-base", releases.getBaseUrl());
    }

    @AfterEach
    void stopReleases() {
        releases.stop();
        System.clearProperty("mip.github.api-base");
        System.clearProperty("mip.github.download-base");
    }

    @Test
    void installSavesTheJarOfTheMatchingTag() throws Exception {
        Path served = addon("Shop", "1.0", Shop.class, "");
        // The jar written to addons is moved into the tag folder to be served. The emptied addons
        // folder is deleted after start, so install must create it again at the same path.
        Files.move(served, tag.resolve("Shop.jar"));
        start();
        Files.delete(data().resolve("addons"));
        assertEquals(List.of("Installing Shop for 1.21.8...", "Installed Shop from tag 1.21.x.",
                "Restart the server to load it."), server.dispatch("mip addon install shop"));
        assertArrayEquals(Files.readAllBytes(tag.resolve("Shop.jar")), Files.readAllBytes(served));

        assertEquals("Install failed: Addon already installed: Shop.jar",
                server.dispatch("mip addon install shop").get(1));
        // bank is not served, so the download gets a 404 and no Bank.jar is left behind.
        assertEquals("Install failed: Download failed: Download failed: HTTP 404",
                server.dispatch("mip addon install bank").get(1));
        // A name with path characters is refused by the name check.
        assertEquals("Install failed: Invalid addon name. Only a-zA-Z0-9-_ allowed.",
                server.dispatch("mip addon install ../x").get(1));
        assertFalse(Files.exists(data().resolve("addons/Bank.jar")));
    }

    @Test
    void updateReplacesTheJarWithTheOneServed() throws Exception {
        Path installed = addon("Shop", "1.0", Shop.class, "");
        jar(tag.resolve("Shop.jar"), "name: Shop\nversion: '1.1'\nmain: " + Shop.class.getName() + "\n", Shop.class);
        start();
        assertEquals(List.of("Checking for an update...", "Updated to tag 1.21.x.", "Restart the server to load it."),
                server.dispatch("mip addon update shop"));
        // The served 1.1 jar replaces the installed 1.0 one byte for byte.
        assertArrayEquals(Files.readAllBytes(tag.resolve("Shop.jar")), Files.readAllBytes(installed));
        assertEquals("Update failed: Addon not installed: Bank", server.dispatch("mip addon update bank").get(1));
    }
}
