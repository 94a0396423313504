package mip.core.addon;

import java.util.Collections;
import java.util.List;

/**
 * Addon Information
 * 
 * Metadata about an addon including dependencies.
 */
public final class AddonInfo {

    private final String name;
    private final AddonVersion version;
    private final String author;
    private final String description;
    private final List<AddonDependency> dependencies;

    /**
     * Create addon info without dependencies.
     */
    public AddonInfo(String name, String version, String author, String description) {
        this(name, version, author, description, Collections.emptyList());
    }
    
    /**
     * Create addon info with dependencies.
     * 
     * @param name Addon name
     * @param version Addon version string
     * @param author Addon author
     * @param description Addon description
     * @param dependencies List of dependencies on other addons
     */
    public AddonInfo(String name, String version, String author, String description, 
                     List<AddonDependency> dependencies) {
        this.name = name;
        this.version = AddonVersion.parse(version);
        this.author = author;
        this.description = description;
        this.dependencies = dependencies != null ? dependencies : Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    public AddonVersion getVersion() {
        return version;
    }
    
    public String getVersionString() {
        return version.toString();
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Get list of addon dependencies.
     * 
     * @return Unmodifiable list of dependencies
     */
    public List<AddonDependency> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }
    
    /**
     * Check if this addon has any dependencies.
     */
    public boolean hasDependencies() {
        return !dependencies.isEmpty();
    }

    @Override
    public String toString() {
        return name + " v" + version + " by " + author;
    }
}
