package mip.core.addon;

import java.util.Arrays;

/**
 * Addon Version
 * 
 * A dotted numeric version such as "2.3.1". Missing parts count as 0 and a "-suffix"
 * (e.g. "-SNAPSHOT") is ignored when comparing.
 * 
 * Thread-safe: Immutable after construction.
 */
public final class AddonVersion implements Comparable<AddonVersion> {

    private final String text;
    private final int[] parts;

    private AddonVersion(String text, int[] parts) {
        this.text = text;
        this.parts = parts;
    }

    /**
     * Parse a version string.
     * 
     * @param version Version as written, e.g. "1.2.0-SNAPSHOT"
     * @return Parsed version
     * @throws IllegalArgumentException if a part is not a number
     */
    public static AddonVersion parse(String version) {
        String numbers = version.trim();
        int dashIndex = numbers.indexOf('-');
        if (dashIndex >= 0) {
            numbers = numbers.substring(0, dashIndex);
        }
        try {
            int[] parts = Arrays.stream(numbers.split("\\.")).mapToInt(Integer::parseInt).toArray();
            return new AddonVersion(version, parts);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + version, e);
        }
    }

    /**
     * Check if this version meets a required version: same major part and not lower.
     * 
     * @param required Required version
     * @return true if compatible
     */
    public boolean isCompatibleWith(AddonVersion required) {
        return part(0) == required.part(0) && compareTo(required) >= 0;
    }

    @Override
    public int compareTo(AddonVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int diff = Integer.compare(part(i), other.part(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
