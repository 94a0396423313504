// Stand-in for the Paper server (not the real one): a console server that loads the plugin found
// on the class path and runs the commands typed on its standard input.
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plugin described by plugin.yml with its data folder in
 * {@code <server folder>/plugins/<name>}, and dispatches console lines to its commands.
 */
public final class ConsoleServer {
    /** The Minecraft version this server reports. */
    public static final String MINECRAFT_VERSION = "1.21.8";

    private final Server server = new Server(MINECRAFT_VERSION);
    private final JavaPlugin plugin;

    /**
     * Reads plugin.yml, declares its commands and creates its main class.
     *
     * @param serverFolder the server folder
     * @throws Exception when plugin.yml or its main class can't be had
     */
    @SuppressWarnings("unchecked")
    public ConsoleServer(File serverFolder) throws Exception {
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Object commands = description.get("commands");
        if (commands instanceof Map) {
            ((Map<String, Object>) commands).keySet().forEach(name -> server.registerCommand(new PluginCommand(name)));
        }
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(serverFolder, "plugins/" + name));
    }

    /**
     * Calls the plugin's onLoad, then onEnable.
     */
    public void start() {
        plugin.onLoad();
        plugin.onEnable();
    }

    /**
     * Calls the plugin's onDisable and stops the scheduler.
     */
    public void stop() {
        plugin.onDisable();
        server.getScheduler().shutdown();
    }

    /**
     * Runs a command line (first word = label) as the console.
     *
     * @return the messages the console received, colour codes stripped
     */
    public List<String> dispatch(String line) {
        List<String> output = new ArrayList<>();
        String[] words = line.trim().split("\\s+");
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            output.add("Unknown command: " + words[0]);
            return output;
        }
        try {
            command.getExecutor().onCommand(console(output), command, words[0],
                    Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Command failed: " + line, e);
            output.add("An internal error occurred while attempting to perform this command");
        }
        return output;
    }

    /**
     * @return what the command's TabCompleter offers for the line; a trailing space starts a new
     *         empty argument
     */
    public List<String> tabComplete(String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(console(new ArrayList<>()), command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    private static CommandSender console(List<String> output) {
        return message -> output.add(message.replaceAll("§.", ""));
    }

    /**
     * Starts the server in the folder given as argument (default {@code run}) and reads console
     * lines: {@code stop} or the end of input stops it, {@code tab <line>} prints completions, any
     * other line is dispatched as a command.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        ConsoleServer console = new ConsoleServer(new File(args.length > 0 ? args[0] : "run"));
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.startsWith("tab ")) {
                System.out.println(console.tabComplete(line.substring(4)));
            } else if (!line.isBlank()) {
                console.dispatch(line).forEach(System.out::println);
            }
        }
        console.stop();
    }
}
