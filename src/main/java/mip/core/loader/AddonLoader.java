/*
 * Finds addon jars directly inside the addons directory when the loader is constructed, reads each
 * jar's addon.yml, asks DependencyResolver for a load order, and loads the jars in that order.
 * Loading a jar opens a new URLClassLoader for it, creates the main class (which must implement
 * Addon), calls onLoad, and makes a per-addon config directory. It then wraps the addon with an
 * AddonContext holding the shared services, and registers it with AddonManager and UpdateManager.
 * The classLoaders list and the addonJars map are shared by loadAddonFromJar, reloadAddon and
 * cleanup. reloadAddon undoes one addon's registration and loaders, then loads and enables it
 * again; cleanup closes every loader still held.
 */
package mip.core.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import mip.core.addon.Addon;
import mip.core.addon.AddonContainer;
import mip.core.addon.AddonContext;
import mip.core.addon.AddonDependency;
import mip.core.addon.AddonInfo;
import mip.core.addon.AddonManager;
import mip.core.logging.MIPLogger;
import mip.core.service.CacheService;
import mip.core.service.ColorService;
import mip.core.service.ConfigService;
import mip.core.service.EventBusService;
import mip.core.service.SchedulerService;
import mip.core.service.StorageService;
import mip.core.update.UpdateManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * 애드온 로더
 * 
 * 역할:
 * - .jar 파일에서 애드온 로드
 * - ClassLoader 격리
 * - addon.yml 파싱 및 검증
 * - main 클래스 인스턴스 생성
 * - 서비스 전달
 */
public final class AddonLoader {

    private final AddonManager addonManager;
    private final MIPLogger logger;
    private final Path addonsDirectory;
    private final UpdateManager updateManager;
    /**
     * Loaders created by loadAddonClass. One is removed only when its main class fails the Addon
     * check, when reloadAddon drops the loaders of its jar, or when cleanup clears the list.
     */
    private final List<URLClassLoader> classLoaders;
    /**
     * Maps an addon name to the jar it was loaded from, so reloadAddon can find the file again;
     * putIfAbsent keeps the first path recorded for a name.
     */
    private final Map<String, Path> addonJars;
    private final Plugin corePlugin;
    private final StorageService storageService;
    private final ColorService colorService;
    private final EventBusService eventBusService;
    private final ConfigService configService;
    private final SchedulerService schedulerService;
    private final CacheService cacheService;
    private final DependencyResolver dependencyResolver;
    /**
     * Core configuration, read on every loadAddonFromJar call for the addons.disabled list.
     */
    private final FileConfiguration config;

    public AddonLoader(
            AddonManager addonManager,
            MIPLogger logger,
            Path addonsDirectory,
            UpdateManager updateManager,
            Plugin corePlugin,
            StorageService storageService,
            ColorService colorService,
            EventBusService eventBusService,
            ConfigService configService,
            SchedulerService schedulerService,
            CacheService cacheService,
            FileConfiguration config) {
        this.addonManager = addonManager;
        this.logger = logger;
        this.addonsDirectory = addonsDirectory;
        this.updateManager = updateManager;
        this.classLoaders = new ArrayList<>();
        this.addonJars = new HashMap<>();
        this.corePlugin = corePlugin;
        this.storageService = storageService;
        this.colorService = colorService;
        this.eventBusService = eventBusService;
        this.configService = configService;
        this.schedulerService = schedulerService;
        this.cacheService = cacheService;
        this.dependencyResolver = new DependencyResolver(logger);
        this.config = config;

        // 애드온 디렉토리 스캔
        if (!Files.exists(addonsDirectory)) {
            // The constructor stops here with all fields set, so no addon is loaded, but
            // reloadAddon and cleanup can still be called.
            logger.warn("Addons directory does not exist: " + addonsDirectory);
            return;
        }

        // Depth 1 scans only jars directly in the directory. Each jar's own failure is caught
        // inside loadAddonFromJar, so one bad jar does not stop the rest. Jars are loaded in the
        // order DependencyResolver gives; one without a readable addon.yml is left to
        // loadAddonFromJar to report.
        try (Stream<Path> paths = Files.walk(addonsDirectory, 1)) {
            // Keyed by the addon name from addon.yml, which may differ from the jar's file name.
            Map<String, Path> jars = new HashMap<>();
            List<AddonInfo> infos = new ArrayList<>();
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".jar"))
                    .forEach(path -> {
                        AddonInfo info = readAddonInfo(path);
                        if (info == null) {
                            loadAddonFromJar(path);
                        } else {
                            infos.add(info);
                            jars.put(info.getName(), path);
                        }
                    });
            // resolve returns infos with each addon's required dependencies placed before it, so a
            // dependency has been loaded before the addons that need it.
            for (AddonInfo info : dependencyResolver.resolve(infos)) {
                loadAddonFromJar(jars.get(info.getName()));
            }
        } catch (DependencyResolver.DependencyException e) {
            logger.error(e.getMessage());
        } catch (Exception e) {
            logger.error("Failed to scan addons directory", e);
        }
    }

    /**
     * JAR 파일에서 애드온을 로드합니다.
     * 
     * @param jarPath JAR 파일 경로
     * @return 로드 성공 여부
     */
    public boolean loadAddonFromJar(Path jarPath) {
        // Every failure below is logged and reported as false rather than thrown, which lets the
        // constructor loop go on to the next jar.
        String jarName = jarPath.getFileName().toString();

        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            // addon.yml 찾기 및 파싱
            YamlConfiguration config = readAddonYml(jarFile);

            if (config == null) {
                logger.error("JAR " + jarName + " missing addon.yml inside");
                return false;
            }

            // The fallback name drops every ".jar" in the file name, not just the suffix:
            // "my.jar.tools.jar" becomes "my.tools".
            AddonInfo info = parseAddonInfo(config, jarName.replace(".jar", ""));

            // config.yml에서 비활성화된 애드온 확인
            List<String> disabled = this.config.getStringList("addons.disabled");
            // The list is read on each call, so an addon named in addons.disabled is also refused
            // during reloadAddon, after it has already been unregistered there.
            if (disabled.contains(info.getName())) {
                logger.info("Skipping disabled addon: " + info.getName());
                return false;
            }

            // main 클래스 읽기
            String mainClass = config.getString("main");
            if (mainClass == null) {
                logger.error("Addon " + info.getName() + " missing 'main' in addon.yml");
                return false;
            }

            // 클래스 로드
            Addon addon = loadAddonClass(jarPath.toFile(), mainClass, info);
            if (addon == null) {
                return false;
            }

            // 애드온 설정 디렉토리 생성
            Path configDir = addonsDirectory.getParent().resolve("configs").resolve(info.getName());
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
                logger.info("Created config directory: " + configDir);
            }

            // 애드온 로드 콜백
            try {
                // onLoad runs before any context exists and before registration; if it throws, the
                // addon is never registered, though its class loader stays in classLoaders.
                addon.onLoad();
            } catch (Exception e) {
                logger.error("Addon " + info.getName() + " failed to load", e);
                return false;
            }

            // Context 생성
            AddonContext context = new AddonContext(
                    info.getName(),
                    configDir.toFile(),
                    logger,
                    null,
                    corePlugin, // owningPlugin (코어 플러그인)
                    storageService,
                    colorService,
                    eventBusService,
                    configService,
                    schedulerService,
                    cacheService);

            // 애드온 등록
            AddonContainer container = new AddonContainer(addon, corePlugin, context);
            // The addon is registered here but not enabled; enabling is left to the caller, as
            // reloadAddon does afterwards.
            addonManager.registerAddon(container);
            addonJars.putIfAbsent(info.getName(), jarPath);

            // 업데이트 매니저에 등록
            updateManager.registerAddonChecker(info.getName(), info.getVersionString(), configDir);

            logger.info("Loaded addon: " + info);
            return true;

        } catch (Exception e) {
            logger.error("Failed to load addon from JAR: " + jarName, e);
            return false;
        }
    }

    /**
     * 애드온을 다시 로드합니다.
     * 
     * @param addonName 애드온 이름
     * @return 성공 여부
     */
    public boolean reloadAddon(String addonName) {
        // The steps run in order and the method returns false at the first one that fails, leaving
        // the later ones undone. For example, if the jar fails to load again, the addon stays
        // unregistered with its old loaders closed.
        logger.info("Reloading addon: " + addonName);

        // 1. 애드온 비활성화
        if (!addonManager.disableAddon(addonName)) {
            logger.error("Failed to disable addon during reload: " + addonName);
            return false;
        }

        // 2. 애드온 제거
        addonManager.unregisterAddon(addonName);
        updateManager.unregisterAddon(addonName);

        // 3. ClassLoader 정리: only the loaders of this addon's jar, which may be named otherwise
        // than the addon; the other addons keep loading classes through theirs.
        // 주의: 실제로는 ClassLoader를 즉시 GC하기 어렵습니다.
        Path jarPath = addonJars.remove(addonName);
        String jarUri = jarPath.toFile().toURI().toString();
        classLoaders.removeIf(classLoader -> {
            // Both this URI and the loader's single URL come from File.toURI on the same path, so
            // the string comparison matches the loaders made for this jar.
            if (!classLoader.getURLs()[0].toString().equals(jarUri)) {
                return false;
            }
            try {
                classLoader.close();
            } catch (Exception e) {
                logger.error("Failed to close class loader", e);
            }
            return true;
        });
        logger.debug("Cleaned up ClassLoaders before reload");

        // 4. JAR 파일 다시 로드
        if (!Files.exists(jarPath)) {
            logger.error("Addon JAR not found: " + jarPath);
            return false;
        }

        if (!loadAddonFromJar(jarPath)) {
            logger.error("Failed to load addon during reload: " + addonName);
            return false;
        }

        // 5. 애드온 활성화
        if (!addonManager.enableAddon(addonName)) {
            logger.error("Failed to enable addon during reload: " + addonName);
            return false;
        }

        logger.info("Successfully reloaded addon: " + addonName);
        return true;
    }

    /**
     * JAR 파일의 addon.yml에서 AddonInfo를 읽습니다.
     * 
     * @return addon.yml이 없거나 읽을 수 없으면 null
     */
    private AddonInfo readAddonInfo(Path jarPath) {
        // Any error, including an unreadable jar, becomes null, and the constructor then passes
        // the jar to loadAddonFromJar, which logs the actual cause.
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            YamlConfiguration config = readAddonYml(jarFile);
            return config == null ? null : parseAddonInfo(config, jarPath.getFileName().toString().replace(".jar", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * JAR 파일의 addon.yml을 읽습니다.
     * 
     * @return addon.yml이 없으면 null
     */
    private YamlConfiguration readAddonYml(JarFile jarFile) throws IOException {
        // Only an addon.yml at the root of the jar is found. The text is decoded with the platform
        // default charset, since the reader is given none.
        JarEntry addonYmlEntry = jarFile.getJarEntry("addon.yml");
        if (addonYmlEntry == null) {
            return null;
        }
        try (InputStream in = jarFile.getInputStream(addonYmlEntry);
                InputStreamReader reader = new InputStreamReader(in)) {
            return YamlConfiguration.loadConfiguration(reader);
        }
    }

    /**
     * addon.yml을 파싱해 AddonInfo를 생성합니다.
     */
    private AddonInfo parseAddonInfo(YamlConfiguration config, String fallbackName) {
        // Missing keys fall back to defaults, so parsing never fails on an incomplete addon.yml;
        // only the name falls back to the jar's file name.
        String name = config.getString("name", fallbackName);
        String version = config.getString("version", "1.0.0");
        String author = config.getString("author", "Unknown");
        String description = config.getString("description", "No description");

        List<AddonDependency> dependencies = new ArrayList<>();

        // 필수 의존성 파싱
        List<String> depends = config.getStringList("depend");
        for (String dep : depends) {
            // Entries are "name" or "name:version": "Economy:2.0" gives Economy with "2.0", and
            // "Economy" gives a null version. Anything after a second colon is ignored.
            String[] parts = dep.split(":");
            String depName = parts[0];
            String depVersion = parts.length > 1 ? parts[1] : null;
            dependencies.add(new AddonDependency(depName, depVersion, true));
        }

        // 선택적 의존성 파싱
        List<String> softDepends = config.getStringList("softdepend");
        for (String dep : softDepends) {
            String[] parts = dep.split(":");
            String depName = parts[0];
            String depVersion = parts.length > 1 ? parts[1] : null;
            dependencies.add(new AddonDependency(depName, depVersion, false));
        }

        return new AddonInfo(name, version, author, description, dependencies);
    }

    /**
     * 애드온 클래스를 로드합니다.
     */
    private Addon loadAddonClass(File jarFile, String mainClass, AddonInfo info) {
        try {
            // URLClassLoader 생성 (격리)
            URL[] urls = { jarFile.toURI().toURL() };
            // Parent-first delegation to the core's class loader lets addon classes see Addon and
            // the service types. Each jar gets its own loader, so one addon's classes are not
            // reached through another's loader.
            URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            classLoaders.add(classLoader);

            // main 클래스 로드
            Class<?> addonClass = classLoader.loadClass(mainClass);

            // Addon 인터페이스 확인
            if (!Addon.class.isAssignableFrom(addonClass)) {
                logger.error("Main class does not implement Addon interface: " + mainClass);
                classLoader.close();
                classLoaders.remove(classLoader);
                return null;
            }

            // 인스턴스 생성
            return (Addon) addonClass.getDeclaredConstructor().newInstance();

        } catch (Exception e) {
            logger.error("Failed to load addon class: " + mainClass, e);
            return null;
        }
    }

    /**
     * 모든 ClassLoader를 정리합니다.
     */
    public void cleanup() {
        logger.debug("Cleaning up " + classLoaders.size() + " ClassLoaders");

        // A loader that fails to close is logged and the loop moves on, so every loader gets a
        // close attempt before the list is emptied.
        for (URLClassLoader classLoader : classLoaders) {
            try {
                classLoader.close();
            } catch (Exception e) {
                logger.error("Failed to close class loader", e);
            }
        }

        classLoaders.clear();
    }
}
