/*
 * Handles the plugin's server command, where the first argument picks a subcommand and, under
 * "addon", the second picks an addon action. Each handler replies to the sender through translate,
 * which looks up a message key with placeholder pairs and runs the text through ColorService.
 * Runtime subcommands (status, list, reload, health) use the addons held by AddonManager,
 * AddonLoader and HealthCheckService. Addon actions work on jar files in the installer's addons
 * directory and on the "addons.disabled" string list in the shared FileConfiguration, which
 * saveConfig writes to config.yml in that directory's parent. Tab completion follows the same
 * argument positions.
 */
package mip.core.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import mip.core.addon.AddonContainer;
import mip.core.addon.AddonInstaller;
import mip.core.addon.AddonManager;
import mip.core.loader.AddonLoader;
import mip.core.logging.MIPLogger;
import mip.core.service.ColorService;
import mip.core.service.HealthCheckService;
import mip.core.service.TranslationService;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Main command executor for MIP framework with addon management.
 * Handles MIP commands with tab completion and multi-language support.
 */
public final class MIPCommandExecutor implements CommandExecutor, TabCompleter {
    private final AddonManager addonManager;
    private final MIPLogger logger;
    private final HealthCheckService healthCheckService;
    private final AddonInstaller addonInstaller;
    /**
     * Only the "addons.disabled" string list is read or written here, and every change is written
     * straight to disk through saveConfig.
     */
    private final FileConfiguration config;
    private final TranslationService lang;
    /**
     * Owner and name of the single repository that every install and update goes to; the addon
     * name typed by the user chooses what to fetch within it.
     */
    private final String repoOwner;
    private final String repoName;
    private final ColorService colorService;
    private final AddonLoader addonLoader;

    public MIPCommandExecutor(AddonManager addonManager, MIPLogger logger, HealthCheckService healthCheckService,
                              AddonInstaller addonInstaller, FileConfiguration config, TranslationService lang,
                              String repoOwner, String repoName, ColorService colorService, AddonLoader addonLoader) {
        this.addonManager = addonManager;
        this.logger = logger;
        this.healthCheckService = healthCheckService;
        this.addonInstaller = addonInstaller;
        this.config = config;
        this.lang = lang;
        this.repoOwner = repoOwner;
        this.repoName = repoName;
        this.colorService = colorService;
        this.addonLoader = addonLoader;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the command's registered usage text;
        // this class sends its own translated usage lines instead.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lowercasing makes the subcommand case-insensitive, for example "LIST" reaches
        // handleList, while later arguments such as addon names are passed on as typed.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "reload":
                return handleReload(sender, args);
            case "status":
                return handleStatus(sender, args);
            case "list":
                return handleList(sender);
            case "health":
                return handleHealth(sender);
            case "addon":
                return handleAddon(sender, args);
            default:
                sendUsage(sender);
                return true;
        }
    }

    private boolean handleReload(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(translate("commands.usage.reload"));
            return true;
        }

        String addonName = args[1];
        sender.sendMessage(translate("core.reload.start", "name", addonName));

        // Success or failure depends only on the boolean from AddonLoader; any detail about why a
        // reload failed is not shown to the sender.
        if (addonLoader.reloadAddon(addonName)) {
            sender.sendMessage(translate("core.reload.success", "name", addonName));
        } else {
            sender.sendMessage(translate("core.reload.error", "name", addonName));
        }
        return true;
    }

    private boolean handleStatus(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(translate("commands.usage.status"));
            return true;
        }

        String addonName = args[1];
        // The lookup is an exact, case-sensitive match against the names AddonManager registered,
        // so "shop" does not find an addon named "Shop".
        var addon = addonManager.getAddon(addonName);

        if (addon.isPresent()) {
            AddonContainer container = addon.get();
            sender.sendMessage(translate("status.header", "name", container.getInfo().getName()));
            sender.sendMessage(translate("status.version", "version", container.getInfo().getVersion()));
            sender.sendMessage(translate("status.author", "author", container.getInfo().getAuthor()));
            sender.sendMessage(translate("status.state", "state", getStateMessage(container)));
            sender.sendMessage(translate("status.description", "description", container.getInfo().getDescription()));
        } else {
            sender.sendMessage(translate("status.notfound", "name", addonName));
        }

        return true;
    }

    private boolean handleList(CommandSender sender) {
        // Copying the live view fixes one set of containers, so the count in the header matches
        // the number of item lines even if addons are registered or removed meanwhile.
        List<AddonContainer> addons = new ArrayList<>(addonManager.getLoadedAddons());

        if (addons.isEmpty()) {
            sender.sendMessage(translate("list.empty"));
            return true;
        }

        sender.sendMessage(translate("list.header", "count", String.valueOf(addons.size())));
        
        for (AddonContainer container : addons) {
            String stateMsg = getStateMessage(container);
            sender.sendMessage(translate("list.item",
                "name", container.getInfo().getName(),
                "version", container.getInfo().getVersion().toString(),
                "state", stateMsg));
        }

        return true;
    }

    private boolean handleHealth(CommandSender sender) {
        sender.sendMessage(translate("health.header"));
        sender.sendMessage(healthCheckService.getHealthReport());
        return true;
    }

    private boolean handleAddon(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendAddonUsage(sender);
            return true;
        }

        // The action is lowercased like the subcommand, so "Install" and "install" behave the
        // same.
        String action = args[1].toLowerCase();

        switch (action) {
            case "install":
                return handleAddonInstall(sender, args);
            case "update":
                return handleAddonUpdate(sender, args);
            case "list":
                return handleAddonList(sender);
            case "disable":
                return handleAddonDisable(sender, args);
            case "enable":
                return handleAddonEnable(sender, args);
            case "delete":
                return handleAddonDelete(sender, args);
            default:
                sendAddonUsage(sender);
                return true;
        }
    }

    private boolean handleAddonInstall(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(translate("addon.usage.install"));
            return true;
        }

        // The name is normalised to a leading capital, for example "mYsHoP" becomes "Myshop", and
        // the running server's Minecraft version is passed as the version the installer must
        // match.
        String name = capitalize(args[2]);
        String serverVersion = Bukkit.getServer().getMinecraftVersion();

        sender.sendMessage(translate("addon.install.start", "name", name, "tag", serverVersion));

        try {
            AddonInstaller.InstallResult result = addonInstaller.installByTag(name, repoOwner, repoName, serverVersion);

            if (result.isSuccess()) {
                sender.sendMessage(translate("addon.install.success", "name", name, "version", result.getVersion()));
                // Installing only places files; the sender is told to restart because nothing is
                // loaded or enabled here.
                sender.sendMessage(translate("addon.install.restart"));
            } else {
                sender.sendMessage(translate("addon.install.error", "message", result.getMessage()));
            }
        } catch (Exception e) {
            sender.sendMessage(translate("addon.install.error", "message", e.getMessage()));
            logger.error("Install failed", e);
        }

        return true;
    }

    private boolean handleAddonUpdate(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(translate("addon.usage.update"));
            return true;
        }

        String name = capitalize(args[2]);
        String serverVersion = Bukkit.getServer().getMinecraftVersion();

        sender.sendMessage(translate("addon.update.checking"));

        try {
            AddonInstaller.InstallResult result = addonInstaller.updateByTag(name, repoOwner, repoName, serverVersion);

            if (result.isSuccess()) {
                sender.sendMessage(translate("addon.update.success", "version", result.getVersion()));
                sender.sendMessage(translate("addon.update.restart"));
            } else {
                sender.sendMessage(translate("addon.update.error", "message", result.getMessage()));
            }
        } catch (Exception e) {
            sender.sendMessage(translate("addon.update.error", "message", e.getMessage()));
            logger.error("Update failed", e);
        }

        return true;
    }

    /**
     * Reads jars straight from disk instead of AddonManager, so installed but not yet loaded
     * addons appear too. Their status comes only from the disabled list: a jar not listed shows as
     * enabled even if it failed to load.
     */
    private boolean handleAddonList(CommandSender sender) {
        try {
            List<Path> jars;
            try (Stream<Path> files = Files.list(addonInstaller.getAddonsDirectory())) {
                jars = files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".jar"))
                    .toList();
            }

            if (jars.isEmpty()) {
                sender.sendMessage(translate("addon.list.empty"));
                return true;
            }

            sender.sendMessage(translate("addon.list.header", "count", String.valueOf(jars.size())));

            // Entries are matched exactly against the name parsed from the file name, so case must
            // agree with the jar's file name.
            List<String> disabled = config.getStringList("addons.disabled");

            for (Path jar : jars) {
                String fileName = jar.getFileName().toString();
                String name = extractAddonName(fileName);
                String version = extractVersion(fileName);

                String status = disabled.contains(name) ? translate("states.disabled") : translate("states.enabled");

                sender.sendMessage(translate("addon.list.item", "name", name, "version", version, "status", status));
            }

        } catch (Exception e) {
            logger.error("Failed to list addons", e);
            sender.sendMessage(translate("addon.list.error"));
        }

        return true;
    }

    private boolean handleAddonDisable(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(translate("addon.usage.disable"));
            return true;
        }

        // Unlike install and update, the name is used as typed, so it must match the case of the
        // jar name shown by the addon list.
        String name = args[2];
        List<String> disabled = config.getStringList("addons.disabled");

        // A name already in the list is not added twice; the sender gets the "notfound" message
        // and the config is left unsaved.
        if (!disabled.contains(name)) {
            disabled.add(name);
            config.set("addons.disabled", disabled);
            saveConfig();
            sender.sendMessage(translate("addon.disable.success", "name", name));
            sender.sendMessage(translate("addon.disable.restart"));
        } else {
            sender.sendMessage(translate("addon.disable.notfound"));
        }

        return true;
    }

    private boolean handleAddonEnable(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(translate("addon.usage.enable"));
            return true;
        }

        String name = args[2];
        List<String> disabled = config.getStringList("addons.disabled");

        // remove returns false when the name is absent, which selects the "notfound" reply; it
        // drops only the first matching entry.
        if (disabled.remove(name)) {
            config.set("addons.disabled", disabled);
            saveConfig();
            sender.sendMessage(translate("addon.enable.success", "name", name));
            sender.sendMessage(translate("addon.enable.restart"));
        } else {
            sender.sendMessage(translate("addon.enable.notfound"));
        }

        return true;
    }

    private boolean handleAddonDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(translate("addon.usage.delete"));
            return true;
        }

        String name = args[2];
        sender.sendMessage(translate("addon.delete.start", "name", name));

        try {
            // Addon data lives in a "configs" directory beside the addons directory, found through
            // the same parent that holds config.yml.
            Path dataPath = addonInstaller.getAddonsDirectory().getParent().resolve("configs");
            boolean success = addonInstaller.delete(name, dataPath);

            if (success) {
                sender.sendMessage(translate("addon.delete.success", "name", name));
                sender.sendMessage(translate("addon.delete.removed"));

                // After a successful delete the name is also cleared from the disabled list, so
                // the list keeps no entry for a jar that is gone.
                List<String> disabled = config.getStringList("addons.disabled");
                disabled.remove(name);
                config.set("addons.disabled", disabled);
                saveConfig();
            } else {
                sender.sendMessage(translate("addon.delete.error"));
            }
        } catch (Exception e) {
            sender.sendMessage(translate("addon.delete.error"));
            logger.error("Delete failed", e);
        }

        return true;
    }

    /**
     * Save errors are only logged, so the caller's success and restart messages are still sent
     * even when config.yml could not be written.
     */
    private void saveConfig() {
        try {
            config.save(addonInstaller.getAddonsDirectory().getParent().resolve("config.yml").toFile());
        } catch (IOException e) {
            logger.error("Failed to save config.yml", e);
        }
    }

    /**
     * Callers only pass names ending in ".jar"; the last four characters are dropped and the rest
     * is cut at the first dash after position zero. For example "Shop-1.2.0.jar" gives "Shop",
     * "Shop.jar" gives "Shop", and "My-Addon-1.0.jar" gives "My".
     */
    private String extractAddonName(String fileName) {
        String name = fileName.substring(0, fileName.length() - 4);
        int dashIndex = name.indexOf('-');
        return dashIndex > 0 ? name.substring(0, dashIndex) : name;
    }

    /**
     * Takes everything after the first dash up to ".jar", so "Shop-1.2.0.jar" gives "1.2.0" and
     * "My-Addon-1.0.jar" gives "Addon-1.0"; with no dash, or a dash at index zero, the result is
     * "unknown".
     */
    private String extractVersion(String fileName) {
        int dashIndex = fileName.indexOf('-');
        if (dashIndex > 0) {
            return fileName.substring(dashIndex + 1, fileName.length() - 4);
        }
        return "unknown";
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(translate("commands.usage.header"));
        sender.sendMessage(translate("commands.usage.list"));
        sender.sendMessage(translate("commands.usage.status"));
        sender.sendMessage(translate("commands.usage.reload"));
        sender.sendMessage(translate("commands.usage.health"));
        sender.sendMessage(translate("commands.usage.addon"));
    }

    private void sendAddonUsage(CommandSender sender) {
        sender.sendMessage(translate("addon.usage.header"));
        sender.sendMessage(translate("addon.usage.install"));
        sender.sendMessage(translate("addon.usage.update"));
        sender.sendMessage(translate("addon.usage.list"));
        sender.sendMessage(translate("addon.usage.disable"));
        sender.sendMessage(translate("addon.usage.enable"));
        sender.sendMessage(translate("addon.usage.delete"));
    }

    /**
     * UNLOADED, and any state without a case here, yields an empty string, so the status or list
     * line shows a blank state.
     */
    private String getStateMessage(AddonContainer container) {
        switch (container.getState()) {
            case ENABLED:
                return translate("states.enabled");
            case DISABLED:
                return translate("states.disabled");
            case ERROR:
                return translate("states.error");
            case LOADED:
                return translate("states.loaded");
            default:
                return "";
        }
    }

    /**
     * Null and empty input are returned unchanged; otherwise the first character is uppercased and
     * the rest lowercased.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * Replacements are given as alternating placeholder name and value, for example "name",
     * addonName, and colour codes are turned into formatted text after translation.
     */
    private String translate(String key, Object... replacements) {
        return colorService.translateHex(lang.get(key, replacements));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Suggestions are not filtered against the partly typed argument; the full list for the
        // position is returned.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("reload", "status", "list", "health", "addon"));
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("reload") || subCommand.equals("status")) {
                // Reload and status offer the names registered in AddonManager, which can differ
                // from the jar-derived names offered for addon actions.
                completions.addAll(addonManager.getAddonNames());
            } else if (subCommand.equals("addon")) {
                completions.addAll(Arrays.asList("install", "update", "list", "disable", "enable", "delete"));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("addon")) {
            String action = args[1].toLowerCase();
            // Install is left out because the addon it names is not on disk yet; the other actions
            // suggest names parsed from the jars present.
            if (action.equals("update") || action.equals("disable") || action.equals("enable") || action.equals("delete")) {
                try (Stream<Path> files = Files.list(addonInstaller.getAddonsDirectory())) {
                    files
                        .filter(Files::isRegularFile)
                        .filter(p -> p.toString().endsWith(".jar"))
                        .map(p -> extractAddonName(p.getFileName().toString()))
                        .forEach(completions::add);
                } catch (Exception ignored) {
                    // Suggestions are optional; an unreadable directory yields none
                }
            }
        }

        return completions;
    }
}
