package kotlinx.coroutines.internal;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SystemPropsTest {
    private static final String P = "adcore.test.prop";

    @After
    public void clear() {
        System.clearProperty(P);
    }

    @Test
    public void setPropertyIsReadWithinItsBounds() {
        System.setProperty(P, "7");
        assertEquals("7", ooOoO000.o000ooO(P));
        assertEquals(7, ooOoO000.oOOo0o0(P, 1, 1, 10));
        assertEquals(7L, ooOoO000.oO0oOoOO(P, 1L, 1L, 10L));
        System.setProperty(P, "true");
        assertTrue(ooOoO000.oOooO0Oo(P, false));
        assertEquals(Runtime.getRuntime().availableProcessors(), ooOoO000.OooOOOO());
    }

    @Test(expected = IllegalStateException.class)
    public void propertyOutOfItsBoundsFails() {
        System.setProperty(P, "11");
        ooOoO000.oOOo0o0(P, 1, 1, 10);
    }

    @Test
    public void unsetPropertyGivesTheDefault() {
        assertNull(ooOoO000.o000ooO(P));
        assertEquals(5, ooOoO000.oOOo0o0(P, 5, 1, 10));
        assertEquals(5L, ooOoO000.oooooOO0(P, 5L, 0L, 0L, 0xC, null));
        assertTrue(ooOoO000.oOooO0Oo(P, true));
    }

    // Mask bit 0x4 gives min its default 1, bit 0x8 gives max its default MAX_VALUE.
    @Test
    public void maskFormsTakeTheDefaultBounds() {
        System.setProperty(P, "0");
        assertEquals(0, ooOoO000.oO0oooO(P, 5, 0, 10, 0, null));
        assertThrows(IllegalStateException.class, () -> ooOoO000.oO0oooO(P, 5, 0, 10, 0x4, null));
        System.setProperty(P, String.valueOf(Integer.MAX_VALUE));
        assertEquals(Integer.MAX_VALUE, ooOoO000.oO0oooO(P, 5, 1, 10, 0x8, null));
        System.setProperty(P, String.valueOf(Long.MAX_VALUE));
        assertEquals(Long.MAX_VALUE, ooOoO000.oooooOO0(P, 5L, 1L, 10L, 0x8, null));
        assertThrows(IllegalStateException.class, () -> ooOoO000.oooooOO0(P, 5L, 1L, 10L, 0x4, null));
    }
}
