package kotlinx.coroutines.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ooOoO000 {
   public static final int OooOOOO() {
      return ooooO0o.OooOOOO();
   }

   @Nullable
   public static final String o000ooO(@NotNull String property) {
      return ooooO0o.oOOo0o0(property);
   }

   public static final long oO0oOoOO(@NotNull String property, long defaultValue, long min, long max) {
      return oO0o0OoO.oOOo0o0(property, defaultValue, min, max);
   }

   public static int oO0oooO(String property, int defaultValue, int min, int max, int mask, Object marker) {
      return oO0o0OoO.o000ooO(property, defaultValue, min, max, mask, marker);
   }

   public static final int oOOo0o0(@NotNull String property, int defaultValue, int min, int max) {
      return oO0o0OoO.OooOOOO(property, defaultValue, min, max);
   }

   public static final boolean oOooO0Oo(@NotNull String property, boolean defaultValue) {
      return oO0o0OoO.oO0oOoOO(property, defaultValue);
   }

   public static long oooooOO0(String property, long defaultValue, long min, long max, int mask, Object marker) {
      return oO0o0OoO.oOooO0Oo(property, defaultValue, min, max, mask, marker);
   }
}
