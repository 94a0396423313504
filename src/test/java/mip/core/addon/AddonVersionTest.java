/*
 * Checks AddonVersion comparison: a version is compatible with a required one when the major part
 * matches and it is not lower, as 2.3.1 is with 2.0, but 1.9 and 3.0 are not. Missing parts count
 * as zero and a -SNAPSHOT suffix is ignored when comparing, yet toString keeps the text as
 * written, and text that is not numeric is refused.
 */
package mip.core.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AddonVersionTest {

    @Test
    void compatibleWhenSameMajorAndNotLower() {
        AddonVersion required = AddonVersion.parse("2.0");
        assertTrue(AddonVersion.parse("2.0.0").isCompatibleWith(required));
        assertTrue(AddonVersion.parse("2.3.1").isCompatibleWith(required));
        assertFalse(AddonVersion.parse("1.9").isCompatibleWith(required));
        assertFalse(AddonVersion.parse("3.0").isCompatibleWith(required));
    }

    @Test
    void suffixIsIgnoredAndTextKeptAsWritten() {
        AddonVersion snapshot = AddonVersion.parse("1.2-SNAPSHOT");
        assertEquals(0, snapshot.compareTo(AddonVersion.parse("1.2.0")));
        assertEquals("1.2-SNAPSHOT", snapshot.toString());
        assertThrows(IllegalArgumentException.class, () -> AddonVersion.parse("one"));
    }
}
