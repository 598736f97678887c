/*
 * Static entry points that pass each system-property lookup straight to SystemPropsKt, and the
 * default-argument forms to SystemPropsCommon. No method adds logic of its own, so results, bounds
 * and defaults are those of the called functions.
 */
package kotlinx.coroutines.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SystemProps {
   public static final int getAVAILABLE_PROCESSORS() {
      return SystemPropsKt.getAVAILABLE_PROCESSORS();
   }

   @Nullable
   public static final String systemProp(@NotNull String property) {
      return SystemPropsKt.systemProp(property);
   }

   public static final long systemProp(@NotNull String property, long defaultValue, long min, long max) {
      return SystemPropsKt.systemProp(property, defaultValue, min, max);
   }

   /**
    * mask picks which of min and max take their defaults, as SystemPropsCommon reads it; marker is
    * passed on unused.
    */
   public static int systemProp$default(String property, int defaultValue, int min, int max, int mask, Object marker) {
      return SystemPropsCommon.systemProp$default(property, defaultValue, min, max, mask, marker);
   }

   public static final int systemProp(@NotNull String property, int defaultValue, int min, int max) {
      return SystemPropsKt.systemProp(property, defaultValue, min, max);
   }

   public static final boolean systemProp(@NotNull String property, boolean defaultValue) {
      return SystemPropsKt.systemProp(property, defaultValue);
   }

   public static long systemProp$default(String property, long defaultValue, long min, long max, int mask, Object marker) {
      return SystemPropsCommon.systemProp$default(property, defaultValue, min, max, mask, marker);
   }
}
