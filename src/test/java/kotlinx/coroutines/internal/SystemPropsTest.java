/*
 * Checks how SystemProps reads JVM system properties: as a raw string, as an int or long kept
 * within an inclusive min–max range, and as a boolean, each giving its default when the key is
 * unset. It also calls the systemProp$default bridges directly, and their mask argument picks
 * which bounds take their defaults.
 */
package kotlinx.coroutines.internal;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SystemPropsTest {
    private static final String P = "adcore.test.prop";

    @After
    public void clear() {
        // Properties are JVM-wide, so the shared key is removed after each test to keep one test's
        // value out of the next.
        System.clearProperty(P);
    }

    @Test
    public void setPropertyIsReadWithinItsBounds() {
        System.setProperty(P, "7");
        assertEquals("7", SystemProps.systemProp(P));
        assertEquals(7, SystemProps.systemProp(P, 1, 1, 10));
        assertEquals(7L, SystemProps.systemProp(P, 1L, 1L, 10L));
        System.setProperty(P, "true");
        assertTrue(SystemProps.systemProp(P, false));
        assertEquals(Runtime.getRuntime().availableProcessors(), SystemProps.getAVAILABLE_PROCESSORS());
    }

    @Test(expected = IllegalStateException.class)
    public void propertyOutOfItsBoundsFails() {
        System.setProperty(P, "11");
        SystemProps.systemProp(P, 1, 1, 10);
    }

    @Test
    public void unsetPropertyGivesTheDefault() {
        assertNull(SystemProps.systemProp(P));
        assertEquals(5, SystemProps.systemProp(P, 5, 1, 10));
        // Mask 0xC sets both bits, so the 0L bounds passed here are replaced by their defaults.
        assertEquals(5L, SystemProps.systemProp$default(P, 5L, 0L, 0L, 0xC, null));
        assertTrue(SystemProps.systemProp(P, true));
    }

    // Mask bit 0x4 gives min its default 1, bit 0x8 gives max its default MAX_VALUE.
    @Test
    public void maskFormsTakeTheDefaultBounds() {
        System.setProperty(P, "0");
        assertEquals(0, SystemProps.systemProp$default(P, 5, 0, 10, 0, null));
        // The same 0 passed just above with min 0; bit 0x4 raises min to 1, so now it throws.
        assertThrows(IllegalStateException.class, () -> SystemProps.systemProp$default(P, 5, 0, 10, 0x4, null));
        System.setProperty(P, String.valueOf(Integer.MAX_VALUE));
        assertEquals(Integer.MAX_VALUE, SystemProps.systemProp$default(P, 5, 1, 10, 0x8, null));
        System.setProperty(P, String.valueOf(Long.MAX_VALUE));
        assertEquals(Long.MAX_VALUE, SystemProps.systemProp$default(P, 5L, 1L, 10L, 0x8, null));
        // Bit 0x4 alone keeps the given max 10, so Long.MAX_VALUE is out of range.
        assertThrows(IllegalStateException.class, () -> SystemProps.systemProp$default(P, 5L, 1L, 10L, 0x4, null));
    }
}
