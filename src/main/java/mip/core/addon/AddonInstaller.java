package mip.core.addon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mip.core.logging.MIPLogger;

import org.bukkit.Bukkit;

/**
 * Addon Installer
 * 
 * Handles secure addon installation, update, and deletion.
 * 
 * Security:
 * - Input validation for addon names (path traversal prevention)
 * - Path sanitization using canonical paths
 * - File size limits
 * - Secure file operations
 * - JAR file validation
 */
public final class AddonInstaller {
    
    // Allowed characters in addon names (alphanumeric, dash, underscore)
    private static final Pattern VALID_NAME = Pattern.compile("^[a-zA-Z0-9_-]+$");
    
    // Maximum addon file size (50 MB)
    private static final int MAX_FILE_SIZE = 50 * 1024 * 1024;
    
    private final MIPLogger logger;
    private final GitHubAddonRepository repository;
    private final Path addonsDirectory;
    
    public AddonInstaller(MIPLogger logger, GitHubAddonRepository repository, Path addonsDirectory) {
        this.logger = logger;
        this.repository = repository;
        this.addonsDirectory = addonsDirectory;
    }
    
    /**
     * Install addon by specific tag.
     * Downloads the release corresponding to the given tag.
     * 
     * @param addonName Addon name
     * @param gitHubOwner GitHub repo owner
     * @param gitHubRepo GitHub repo name
     * @param tag Release tag (e.g., v1.0.0)
     * @return InstallResult with success status
     */
    public InstallResult installByTag(String addonName, String gitHubOwner, String gitHubRepo, String tag) {
        // Validate input
        if (!isValidAddonName(addonName)) {
            return InstallResult.error("Invalid addon name. Only a-zA-Z0-9-_ allowed.");
        }
        
        // Check if already installed
        Path existing = findAddonJar(addonName);
        if (existing != null) {
            return InstallResult.error("Addon already installed: " + existing.getFileName());
        }
        
        // Get server version for logging
        String serverVersion = getServerVersion();
        logger.info("Server version: " + serverVersion);
        
        // Get addon release by tag
        GitHubAddonRepository.ReleaseInfo release = repository.getAddonByTag(gitHubOwner, gitHubRepo, addonName, tag);
        if (release == null) {
            return InstallResult.error("Tag not found: " + tag);
        }
        
        logger.info("Found tag: " + release.getVersion() + " - " + release.getFileName());
        
        // Download JAR file
        byte[] jarData;
        try {
            jarData = repository.downloadFile(release.getDownloadUrl());
        } catch (IOException e) {
            logger.error("Download failed", e);
            return InstallResult.error("Download failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return InstallResult.error("Download interrupted");
        }
        
        // Validate file size
        if (jarData.length > MAX_FILE_SIZE) {
            return InstallResult.error("File too large: " + jarData.length + " bytes (max 50MB)");
        }
        
        // Validate JAR
        if (jarData.length < 100) {
            return InstallResult.error("Downloaded file is suspiciously small");
        }
        
        if (!isValidJar(jarData)) {
            return InstallResult.error("Downloaded file is not a valid JAR");
        }
        
        // Save to addons directory with sanitized path; the directory must exist before the
        // sanitizer resolves its real path
        try {
            Files.createDirectories(addonsDirectory);
            Path targetPath = addonsDirectory.resolve(sanitizeFileName(release.getFileName()));
            Files.write(targetPath, jarData);
            logger.info("Addon installed: " + targetPath.getFileName());
            return InstallResult.success(release.getVersion(), targetPath);
        } catch (IOException e) {
            logger.error("Failed to save addon", e);
            return InstallResult.error("Failed to save file: " + e.getMessage());
        }
    }
    
    /**
     * Update existing addon to specific tag.
     * Downloads and replaces with the given tag.
     * 
     * @param addonName Addon name
     * @param gitHubOwner GitHub repo owner
     * @param gitHubRepo GitHub repo name
     * @param tag Release tag (e.g., v1.0.0)
     * @return InstallResult with success status
     */
    public InstallResult updateByTag(String addonName, String gitHubOwner, String gitHubRepo, String tag) {
        // Validate input
        if (!isValidAddonName(addonName)) {
            return InstallResult.error("Invalid addon name");
        }
        
        // Check if installed
        Path existing = findAddonJar(addonName);
        if (existing == null) {
            return InstallResult.error("Addon not installed: " + addonName);
        }
        
        // Get release by tag
        GitHubAddonRepository.ReleaseInfo release = repository.getAddonByTag(gitHubOwner, gitHubRepo, addonName, tag);
        if (release == null) {
            return InstallResult.error("Tag not found: " + tag);
        }
        
        // Download new version
        byte[] jarData;
        try {
            jarData = repository.downloadFile(release.getDownloadUrl());
        } catch (Exception e) {
            logger.error("Update download failed", e);
            return InstallResult.error("Download failed: " + e.getMessage());
        }
        
        // Validate
        if (jarData.length > MAX_FILE_SIZE || jarData.length < 100 || !isValidJar(jarData)) {
            return InstallResult.error("Invalid downloaded file");
        }
        
        // Replace file: the new jar is written beside the old one and then moved over it, so a
        // failed write leaves the old jar in place
        try {
            Path written = Files.write(existing.resolveSibling(existing.getFileName() + ".tmp"), jarData);
            Files.move(written, existing, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Addon updated: " + existing.getFileName());
            return InstallResult.success(release.getVersion(), existing);
        } catch (IOException e) {
            logger.error("Failed to update addon", e);
            return InstallResult.error("Failed to update: " + e.getMessage());
        }
    }
    
    /**
     * Delete addon JAR file and associated data.
     * 
     * @param addonName Addon name
     * @param dataDirectory Directory where addon data is stored
     * @return true if deletion successful
     */
    public boolean delete(String addonName, Path dataDirectory) {
        // Validate input
        if (!isValidAddonName(addonName)) {
            return false;
        }
        
        // Find and delete addon JAR
        Path jar = findAddonJar(addonName);
        if (jar == null) {
            return false;
        }
        
        boolean success = true;
        
        // Delete JAR file
        try {
            Files.deleteIfExists(jar);
            logger.info("Deleted addon JAR: " + jar.getFileName());
        } catch (IOException e) {
            logger.error("Failed to delete JAR", e);
            success = false;
        }
        
        // Delete addon data directory if specified and exists
        if (dataDirectory != null) {
            Path addonData = dataDirectory.resolve(addonName);
            try {
                if (Files.exists(addonData)) {
                    deleteDirectory(addonData);
                    logger.info("Deleted addon data: " + addonName);
                }
            } catch (IOException e) {
                logger.error("Failed to delete addon data", e);
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Recursively delete directory and contents.
     * 
     * @param directory Directory to delete
     * @throws IOException if deletion fails
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (Files.isDirectory(directory)) {
            try (Stream<Path> paths = Files.walk(directory)) {
                paths.sorted((a, b) -> b.compareTo(a)) // reverse order for files before dirs
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            logger.error("Failed to delete: " + path, e);
                        }
                    });
            }
            if (Files.exists(directory)) {
                throw new IOException("Could not delete all of " + directory);
            }
        }
    }
    
    /**
     * Find addon JAR file in addons directory.
     * 
     * @param addonName Addon name
     * @return Path to JAR file, or null if not found
     */
    private Path findAddonJar(String addonName) {
        // "<name>.jar" or "<name>-<version>.jar", where the version starts with a digit or "v" and
        // a digit, so "shop" does not find "shop-extra.jar"
        try (Stream<Path> files = Files.list(addonsDirectory)) {
            return files
                .filter(Files::isRegularFile)
                .filter(p -> p.toString().endsWith(".jar"))
                .filter(p -> {
                    String fileName = p.getFileName().toString().toLowerCase();
                    String lowerName = addonName.toLowerCase();
                    return fileName.matches(Pattern.quote(lowerName) + "-v?\\d.*") || fileName.equals(lowerName + ".jar");
                })
                .findFirst()
                .orElse(null);
        } catch (IOException e) {
            logger.error("Failed to search for addon", e);
            return null;
        }
    }
    
    /**
     * Validate addon name for safety.
     * 
     * @param addonName Name to validate
     * @return true if valid
     */
    private boolean isValidAddonName(String addonName) {
        return addonName != null && VALID_NAME.matcher(addonName).matches() && addonName.length() <= 64;
    }
    
    /**
     * Sanitize file name to prevent path traversal attacks.
     * Uses canonical path resolution to ensure file is within addons directory.
     * 
     * @param fileName File name to sanitize
     * @return Sanitized file name
     * @throws SecurityException if file name attempts path traversal
     */
    private String sanitizeFileName(String fileName) {
        // Check for null or empty
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new SecurityException("File name cannot be null or empty");
        }
        
        // Check for null bytes (can bypass security checks)
        if (fileName.contains("\0")) {
            throw new SecurityException("Null byte detected in file name: " + fileName);
        }
        
        // Check for URL-encoded path traversal patterns
        String[] dangerousPatterns = {
            "..",
            "%2e%2e",      // URL encoded ..
            "%252e%252e",  // Double URL encoded ..
            "..%2f",       // URL encoded ../
            "..%5c",       // URL encoded ..\
            "%2e%2e/",     // Mixed
            "%2e%2e\\\\",  // Mixed
        };
        
        for (String pattern : dangerousPatterns) {
            if (fileName.toLowerCase().contains(pattern.toLowerCase())) {
                throw new SecurityException("Path traversal attempt detected: " + fileName);
            }
        }
        
        // Check for absolute paths
        if (fileName.startsWith("/") || fileName.startsWith("\\\\") || (fileName.length() > 2 && fileName.charAt(1) == ':')) {
            throw new SecurityException("Absolute path not allowed: " + fileName);
        }
        
        // Remove path separators completely
        String sanitized = fileName.replaceAll("[/\\\\\\\\]", "");
        
        // Only allow safe characters in filename
        if (!sanitized.matches("[a-zA-Z0-9._-]+")) {
            throw new SecurityException("File name contains invalid characters: " + fileName);
        }
        
        // Ensure .jar extension
        if (!sanitized.endsWith(".jar")) {
            sanitized = sanitized + ".jar";
        }
        
        // Verify the file is within addons directory using canonical path resolution
        // First try with toRealPath for existing files, then normalize for new files
        try {
            Path targetPath = addonsDirectory.resolve(sanitized);
            // Try to get real path (follows symbolic links, throws if file doesn't exist)
            Path canonicalPath = targetPath.toRealPath();
            Path canonicalAddonsDir = addonsDirectory.toRealPath();
            
            if (!canonicalPath.startsWith(canonicalAddonsDir)) {
                throw new SecurityException("Resolved path escapes addons directory: " + sanitized);
            }
        } catch (NoSuchFileException e) {
            // File doesn't exist yet, use normalize instead
            try {
                Path targetPath = addonsDirectory.resolve(sanitized).toAbsolutePath().normalize();
                Path canonicalAddonsDir = addonsDirectory.toRealPath();
                
                if (!targetPath.startsWith(canonicalAddonsDir)) {
                    throw new SecurityException("Resolved path escapes addons directory: " + sanitized);
                }
            } catch (IOException ex) {
                throw new SecurityException("Cannot validate path: " + ex.getMessage());
            }
        } catch (IOException e) {
            throw new SecurityException("Cannot validate path: " + e.getMessage());
        }
        
        return sanitized;
    }
    
    /**
     * Check if data represents a valid JAR (ZIP file).
     * 
     * @param data File data
     * @return true if valid JAR
     */
    private boolean isValidJar(byte[] data) {
        // Check ZIP magic number: PK\x03\x04
        return data.length > 4 && 
               data[0] == 0x50 && 
               data[1] == 0x4B && 
               data[2] == 0x03 && 
               data[3] == 0x04;
    }
    
    /**
     * Get current server version.
     * 
     * @return Server version string
     */
    private String getServerVersion() {
        try {
            return Bukkit.getMinecraftVersion();
        } catch (Exception e) {
            logger.error("Failed to get server version", e);
            return "unknown";
        }
    }
    
    public Path getAddonsDirectory() {
        return addonsDirectory;
    }
    
    /**
     * Installation result.
     */
    public static class InstallResult {
        private final boolean success;
        private final String message;
        private final String version;
        private final Path filePath;
        
        private InstallResult(boolean success, String message, String version, Path filePath) {
            this.success = success;
            this.message = message;
            this.version = version;
            this.filePath = filePath;
        }
        
        public static InstallResult success(String version, Path filePath) {
            return new InstallResult(true, "Success", version, filePath);
        }
        
        public static InstallResult error(String message) {
            return new InstallResult(false, message, null, null);
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
        
        public String getVersion() {
            return version;
        }
        
        public Path getFilePath() {
            return filePath;
        }
    }
}
