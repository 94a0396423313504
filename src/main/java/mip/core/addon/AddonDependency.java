package mip.core.addon;

/**
 * Addon Dependency
 * 
 * Represents a dependency on another addon.
 * Can specify a required version.
 * 
 * Thread-safe: Immutable after construction.
 */
public final class AddonDependency {
    
    private final String addonName;
    private final AddonVersion requiredVersion; // null means any version
    private final boolean required; // if false, it's just optional
    
    /**
     * Create a dependency on an addon.
     * 
     * @param addonName Name of dependency addon
     * @param version Required version (null = any version)
     * @param required Whether dependency is strictly required
     */
    public AddonDependency(String addonName, String version, boolean required) {
        this.addonName = addonName;
        this.requiredVersion = version != null ? AddonVersion.parse(version) : null;
        this.required = required;
    }
    
    public String getAddonName() {
        return addonName;
    }
    
    public AddonVersion getRequiredVersion() {
        return requiredVersion;
    }
    
    public boolean isRequired() {
        return required;
    }
    
    /**
     * Check if the given version satisfies this dependency.
     * 
     * @param installedVersion Version to check
     * @return true if version is compatible
     */
    public boolean isSatisfiedBy(AddonVersion installedVersion) {
        if (requiredVersion == null) {
            return true; // Any version works
        }
        return installedVersion != null && installedVersion.isCompatibleWith(requiredVersion);
    }
    
    @Override
    public String toString() {
        return addonName + (requiredVersion != null ? " (" + requiredVersion + ")" : "");
    }
}
