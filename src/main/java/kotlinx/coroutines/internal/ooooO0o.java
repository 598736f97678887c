package kotlinx.coroutines.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The JVM system-property helpers: hands on to {@link SystemPropsKt}. */
public final class ooooO0o {
   public static final int OooOOOO() {
      return SystemPropsKt.getAVAILABLE_PROCESSORS();
   }

   @Nullable
   public static final String oOOo0o0(@NotNull String propertyName) {
      return SystemPropsKt.systemProp(propertyName);
   }
}
