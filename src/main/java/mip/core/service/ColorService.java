/*
 * Rewrites each "&#" followed by six hex digits into the section-sign form Minecraft reads as a
 * hex color. All other text is left unchanged.
 */
package mip.core.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Color service turning hex color codes into Minecraft color codes
 */
public final class ColorService {
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");

    /**
     * Translate each "&#RRGGBB" into "§x§R§R§G§G§B§B"
     */
    public String translateHex(String text) {
        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // For "&#12ab34" this builds "§x§1§2§a§b§3§4": the marker, then each digit behind its
            // own section sign.
            StringBuilder code = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                code.append('§').append(c);
            }
            matcher.appendReplacement(result, code.toString());
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
