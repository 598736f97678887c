package me.drakeet.multitype;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class oO0oOoOO implements o000ooO {

   /**
    * The same index is used in all three lists.
    * index -> class | binder | linker
    */
   @NonNull private final List<Class<?>> OooOOOO = new ArrayList<>();
   @NonNull private final List<OooOOOO<?, ?>> oOOo0o0 = new ArrayList<>();
   @NonNull private final List<oOOo0o0<?>> oO0oOoOO = new ArrayList<>();


   /**
    * Registers a class with its binder and linker, at one index in all three lists.
    */
   public <T> void oooO0OoO(
         @NonNull Class<? extends T> clazz,
         @NonNull OooOOOO<T, ?> binder,
         @NonNull oOOo0o0<T> linker) {
      OooOOOO.add(clazz);
      oOOo0o0.add(binder);
      oO0oOoOO.add(linker);
   }

   @Override public @NonNull OooOOOO<?, ?> OooOOOO(final int index) {
      return oOOo0o0.get(index);
   }

   @Override public @NonNull oOOo0o0<?> oO0oOoOO(int index) {
      return oO0oOoOO.get(index);
   }


   @Override public int oOOo0o0(@NonNull final Class<?> clazz) {
      int index = OooOOOO.indexOf(clazz);
      if (index != -1) {
         return index;
      }

      // If the input class is a subClass of a registered class, we should return the index of the registered class.
      for (int i = 0; i < OooOOOO.size(); i++) {
         if (OooOOOO.get(i).isAssignableFrom(clazz)) {
            return i;
         }
      }

      return -1;
   }
}
