package mip.core.service;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import mip.core.logging.MIPLogger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Translation service for multi-language support.
 * Loads translations from YAML files and provides placeholder replacement.
 */
public final class TranslationService {

    private final MIPLogger logger;
    private final File messagesFile;
    private YamlConfiguration messages;
    private final Map<String, String> colors;

    /**
     * Create translation service.
     * @param logger Logger for translation operations
     * @param dataFolder Data folder for messages file
     * @param language Language code (e.g., "en")
     */
    public TranslationService(MIPLogger logger, File dataFolder, String language) {
        this.logger = logger;
        // The language code goes into the file path exactly as given.
        this.messagesFile = new File(dataFolder, "translations/messages_" + language + ".yml");
        this.colors = new HashMap<>();
        loadMessages();
        loadColors();
    }

    /**
     * Load messages from YAML file.
     * Creates default file if it doesn't exist.
     */
    private void loadMessages() {
        if (!messagesFile.exists()) {
            // Copy default messages from resources
            try {
                // Whatever the requested language, the English resource is copied to the
                // language-specific file name.
                messagesFile.getParentFile().mkdirs();
                try (InputStream defaultMessages = getClass().getClassLoader().getResourceAsStream("translations/messages_en.yml")) {
                    // If the resource is absent, no file is created, and loading below gives an empty
                    // configuration. Every key then falls back to defaults.
                    if (defaultMessages != null) {
                        Files.copy(defaultMessages, messagesFile.toPath());
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to copy default messages", e);
            }
        }

        try {
            // Must run before loadColors, which reads from messages.
            messages = YamlConfiguration.loadConfiguration(messagesFile);
            logger.info("Loaded messages: " + messagesFile.getName());
        } catch (Exception e) {
            logger.error("Failed to load messages", e);
            messages = new YamlConfiguration();
        }
    }

    /**
     * Load color definitions from messages file.
     */
    private void loadColors() {
        // These defaults apply when the file does not set the color. They are stored as the "&#"
        // hex strings shown.
        colors.put("primary", messages.getString("colors.primary", "&#00BCD4"));
        colors.put("secondary", messages.getString("colors.secondary", "&#9E9E9E"));
        colors.put("success", messages.getString("colors.success", "&#4CAF50"));
        colors.put("error", messages.getString("colors.error", "&#F44336"));
        colors.put("warning", messages.getString("colors.warning", "&#FFC107"));
    }

    /**
     * Get a message by key with placeholder replacement.
     * Supports color placeholders like {primary} and custom placeholder-value pairs.
     * @param key Message key
     * @param replacements Placeholder-value pairs (optional)
     * @return Formatted message
     */
    public String get(String key, Object... replacements) {
        // If the key is missing, the key itself is returned as the message.
        String message = messages.getString(key, key);

        // Replace color placeholders
        for (Map.Entry<String, String> color : colors.entrySet()) {
            message = message.replace("{" + color.getKey() + "}", color.getValue());
        }

        // Replace custom placeholders
        if (replacements.length > 0) {
            // Replacements are read as name/value pairs. For example, ("player", "Bob", "count",
            // 3) replaces {player} with Bob and {count} with 3. A trailing odd element is ignored.
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    String placeholder = "{" + replacements[i] + "}";
                    // A null value is inserted as the text "null".
                    String value = String.valueOf(replacements[i + 1]);
                    message = message.replace(placeholder, value);
                }
            }
        }

        return message;
    }

    /**
     * Shorthand convenience method for single placeholder.
     * @param key Message key
     * @param placeholder Placeholder name
     * @param value Placeholder value
     * @return Formatted message
     */
    public String get(String key, String placeholder, Object value) {
        // Passes an explicit array so the varargs overload is called. Passing the two arguments
        // directly would select this method again and recurse.
        return get(key, new Object[]{placeholder, value});
    }

    /**
     * Get raw message without color/placeholder replacement.
     * @param key Message key
     * @return Raw message
     */
    public String getRaw(String key) {
        return messages.getString(key, key);
    }

    /**
     * Reload translations from disk.
     */
    public void reload() {
        loadMessages();
        // Colors are reloaded too, because they are read from the same file.
        loadColors();
    }

    /**
     * Get version of messages file.
     * @return Version number
     */
    public int getVersion() {
        // A file without a version entry counts as version 1.
        return messages.getInt("version", 1);
    }
}
