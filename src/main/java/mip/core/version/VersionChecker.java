package mip.core.version;

import org.bukkit.plugin.Plugin;

/**
 * Utility class for checking Paper server version compatibility.
 */
public final class VersionChecker {
    
    private static final String MIN_PAPER_VERSION = "1.20";
    private static final String RECOMMENDED_VERSION = "1.21";
    
    private VersionChecker() {
        // Utility class
    }
    
    /**
     * Checks if the server version is compatible with MIP.
     * 
     * @param plugin The calling plugin
     * @return true if compatible
     */
    public static boolean isCompatible(Plugin plugin) {
        // Any failure while reading or parsing the version counts as incompatible instead of being
        // thrown.
        try {
            String version = plugin.getServer().getBukkitVersion();
            String minecraftVersion = extractMinecraftVersion(version);
            return isVersionSupported(minecraftVersion);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Gets the current server version.
     * 
     * @param plugin The plugin instance
     * @return Version string
     */
    public static String getCurrentVersion(Plugin plugin) {
        try {
            String version = plugin.getServer().getBukkitVersion();
            return extractMinecraftVersion(version);
        } catch (Exception e) {
            // This literal is returned in place of a version when the server version cannot be
            // read.
            return "Unknown";
        }
    }
    
    /**
     * Extracts the Minecraft version from Paper version string.
     * Example: "1.21.1-R0.1-SNAPSHOT" -> "1.21.1"
     * 
     * @param bukkitVersion The full Bukkit version string
     * @return Minecraft version
     */
    private static String extractMinecraftVersion(String bukkitVersion) {
        int dashIndex = bukkitVersion.indexOf('-');
        // A string with no dash, or one that starts with a dash, is returned unchanged.
        if (dashIndex > 0) {
            return bukkitVersion.substring(0, dashIndex);
        }
        return bukkitVersion;
    }
    
    /**
     * Checks if a version is supported.
     * 
     * @param version The version to check
     * @return true if supported
     */
    private static boolean isVersionSupported(String version) {
        try {
            // Only the first two parts are compared, so a patch number is ignored and "1.20.6"
            // ranks the same as "1.20". Fewer than two parts, or a non-numeric part, means
            // unsupported.
            String[] parts = version.split("\\.");
            if (parts.length < 2) {
                return false;
            }
            
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            
            String[] minParts = MIN_PAPER_VERSION.split("\\.");
            int minMajor = Integer.parseInt(minParts[0]);
            int minMinor = Integer.parseInt(minParts[1]);
            
            // Check major version
            if (major > minMajor) {
                return true;
            } else if (major == minMajor) {
                // Check minor version
                return minor >= minMinor;
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Gets the recommended Paper version.
     * 
     * @return Recommended version
     */
    public static String getRecommendedVersion() {
        return RECOMMENDED_VERSION;
    }
    
    /**
     * Gets the minimum supported Paper version.
     * 
     * @return Minimum version
     */
    public static String getMinimumVersion() {
        return MIN_PAPER_VERSION;
    }
}
