/*
 * Fills in the defaulted bounds, then calls SystemPropsKt with all four arguments. Mask bits other
 * than 0x4 and 0x8 are ignored and marker is never read. E.g. mask 0xC calls systemProp(name,
 * default, 1, Integer.MAX_VALUE) whatever bounds were passed, while mask 0 keeps the caller's
 * bounds.
 */
package kotlinx.coroutines.internal;

/**
 * The default-argument forms of the common system-property helpers, which the
 * library's {@link SystemPropsKt} holds only as synthetic methods that Java can't call:
 * bit 0x4 of the mask gives {@code minValue} its default 1, bit 0x8 gives
 * {@code maxValue} its default MAX_VALUE.
 */
public final class SystemPropsCommon {
   public static int systemProp$default(String propertyName, int defaultValue, int minValue, int maxValue, int mask, Object marker) {
      if ((mask & 0x4) != 0) {
         minValue = 1;
      }
      if ((mask & 0x8) != 0) {
         maxValue = Integer.MAX_VALUE;
      }
      return SystemPropsKt.systemProp(propertyName, defaultValue, minValue, maxValue);
   }

   /**
    * Same bit rules for long bounds, with 1L and Long.MAX_VALUE as the defaults.
    */
   public static long systemProp$default(String propertyName, long defaultValue, long minValue, long maxValue, int mask, Object marker) {
      if ((mask & 0x4) != 0) {
         minValue = 1L;
      }
      if ((mask & 0x8) != 0) {
         maxValue = Long.MAX_VALUE;
      }
      return SystemPropsKt.systemProp(propertyName, defaultValue, minValue, maxValue);
   }
}
