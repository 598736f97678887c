/*
 * Checks U's helpers under Robolectric. getProxy builds an instance of the IActivityLifecycle
 * class it is named, or gives null for a name with no class. getClassName answers only from U's
 * map, and isOA is false for a plain Activity.
 */
package net.g.about;

import static org.junit.Assert.*;

import android.app.Activity;
import androidx.lifecycle.component.IActivityLifecycle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UTest {
    public static class Proxy implements IActivityLifecycle {
    }

    @Test
    public void proxyIsMadeByClassNameAndNullForAMissingClass() {
        assertTrue(U.getProxy(Proxy.class.getName()) instanceof Proxy);
        assertNull(U.getProxy("net.g.about.NoSuchProxy"));
    }

    // The map is built of blanked names, so it holds the one pair "" -> "".
    @Test
    public void nameMapHoldsOnlyTheBlankedNames() {
        assertEquals("", U.getClassName(""));
        assertNull(U.getClassName(Proxy.class.getName()));
        assertFalse(U.isOA(Robolectric.buildActivity(Activity.class).get()));
    }
}
