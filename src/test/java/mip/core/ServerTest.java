package mip.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mip.core.addon.Addon;
import mip.core.addon.AddonContext;
import mip.core.addon.AddonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ConsoleServer;

/**
 * Base of the tests that run MIPPlugin in the console server on a temporary server folder, with
 * the addon classes and jars they need and the plugin's log.
 */
abstract class ServerTest {
    /** What the test addons did, in order: "load Shop", "enable Shop", "disable Shop". */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /** The context each test addon was enabled with. */
    static final Map<String, AddonContext> CONTEXTS = new ConcurrentHashMap<>();

    @TempDir
    Path folder;
    final List<String> log = new CopyOnWriteArrayList<>();
    ConsoleServer server;

    /** Held so that the logger, and the handler on it, outlive garbage collection. */
    private final Logger mipLogger = Logger.getLogger("MIP");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void captureLog() {
        EVENTS.clear();
        CONTEXTS.clear();
        mipLogger.addHandler(handler);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
        mipLogger.removeHandler(handler);
    }

    ConsoleServer start() throws Exception {
        server = new ConsoleServer(folder.toFile());
        server.start();
        return server;
    }

    void stop() {
        server.stop();
        server = null;
    }

    Path data() {
        return folder.resolve("plugins/MIP");
    }

    /** Writes addons/<name>.jar with an addon.yml naming the main class, and the class itself. */
    Path addon(String name, String version, Class<?> main, String moreYml) throws IOException {
        return jar(data().resolve("addons/" + name + ".jar"),
                "name: " + name + "\nversion: '" + version + "'\nmain: " + main.getName() + "\n" + moreYml, main);
    }

    /** Writes a jar holding the addon.yml (none when null) and the classes. */
    static Path jar(Path file, String addonYml, Class<?>... classes) throws IOException {
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            if (addonYml != null) {
                out.putNextEntry(new JarEntry("addon.yml"));
                out.write(addonYml.getBytes());
            }
            for (Class<?> type : classes) {
                String entry = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = type.getClassLoader().getResourceAsStream(entry)) {
                    out.write(in.readAllBytes());
                }
            }
        }
        return file;
    }

    /** Waits up to five seconds for a log line holding the text. */
    boolean logged(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (log.stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A test addon recording its lifecycle in EVENTS. */
    abstract static class TestAddon implements Addon {
        private final AddonInfo info;

        TestAddon(String name, String version) {
            this.info = new AddonInfo(name, version, "tester", "A test addon");
        }

        @Override
        public void onLoad() {
            EVENTS.add("load " + info.getName());
        }

        @Override
        public void onEnable(AddonContext context) {
            EVENTS.add("enable " + info.getName());
            CONTEXTS.put(info.getName(), context);
        }

        @Override
        public void onDisable() {
            EVENTS.add("disable " + info.getName());
        }

        @Override
        public AddonInfo getInfo() {
            return info;
        }
    }

    public static final class Shop extends TestAddon {
        public Shop() {
            super("Shop", "1.0");
        }
    }

    public static final class Core extends TestAddon {
        public Core() {
            super("Core", "2.3.1");
        }
    }

    /** Fails in onEnable. */
    public static final class Broken extends TestAddon {
        public Broken() {
            super("Broken", "1.0");
        }

        @Override
        public void onEnable(AddonContext context) {
            throw new IllegalStateException("broken on purpose");
        }
    }
}
