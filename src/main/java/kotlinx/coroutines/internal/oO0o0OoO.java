package kotlinx.coroutines.internal;

import org.jetbrains.annotations.NotNull;

/**
 * The common system-property helpers: hands on to {@link SystemPropsKt}.
 * The {@code (..., int mask, Object marker)} forms are Kotlin's default-argument
 * forms: bit 0x4 of the mask gives {@code minValue} its default 1, bit 0x8 gives
 * {@code maxValue} its default MAX_VALUE.
 */
public final class oO0o0OoO {
   public static final boolean oO0oOoOO(@NotNull String propertyName, boolean defaultValue) {
      return SystemPropsKt.systemProp(propertyName, defaultValue);
   }

   public static final int OooOOOO(@NotNull String propertyName, int defaultValue, int minValue, int maxValue) {
      return SystemPropsKt.systemProp(propertyName, defaultValue, minValue, maxValue);
   }

   public static int o000ooO(String propertyName, int defaultValue, int minValue, int maxValue, int mask, Object marker) {
      if ((mask & 0x4) != 0) {
         minValue = 1;
      }
      if ((mask & 0x8) != 0) {
         maxValue = Integer.MAX_VALUE;
      }
      return OooOOOO(propertyName, defaultValue, minValue, maxValue);
   }

   public static final long oOOo0o0(@NotNull String propertyName, long defaultValue, long minValue, long maxValue) {
      return SystemPropsKt.systemProp(propertyName, defaultValue, minValue, maxValue);
   }

   public static long oOooO0Oo(String propertyName, long defaultValue, long minValue, long maxValue, int mask, Object marker) {
      if ((mask & 0x4) != 0) {
         minValue = 1L;
      }
      if ((mask & 0x8) != 0) {
         maxValue = Long.MAX_VALUE;
      }
      return oOOo0o0(propertyName, defaultValue, minValue, maxValue);
   }
}
