/*
 * Keeps item classes, binders and linkers in three parallel lists, so one index names one
 * registration in all of them. register appends to all three together, which keeps them aligned;
 * firstIndexOf maps an item's class to an index, and the getters read the binder or linker at that
 * index.
 */
package me.drakeet.multitype;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MultiTypePool implements TypePool {

   /**
    * The same index is used in all three lists.
    * index -> class | binder | linker
    */
   @NonNull private final List<Class<?>> classes = new ArrayList<>();
   @NonNull private final List<ItemViewBinder<?, ?>> binders = new ArrayList<>();
   @NonNull private final List<Linker<?>> linkers = new ArrayList<>();


   /**
    * Registers a class with its binder and linker, at one index in all three lists.
    */
   public <T> void register(
         @NonNull Class<? extends T> clazz,
         @NonNull ItemViewBinder<T, ?> binder,
         @NonNull Linker<T> linker) {
      // Appending to all three lists keeps their indices equal. Duplicates are not checked, so a
      // class registered twice gets two indices and firstIndexOf returns the earlier one.
      classes.add(clazz);
      binders.add(binder);
      linkers.add(linker);
   }

   @Override public @NonNull ItemViewBinder<?, ?> getItemViewBinder(final int index) {
      // An index outside 0..size-1, such as the -1 from firstIndexOf, throws
      // IndexOutOfBoundsException.
      return binders.get(index);
   }

   @Override public @NonNull Linker<?> getLinker(int index) {
      return linkers.get(index);
   }


   @Override public int firstIndexOf(@NonNull final Class<?> clazz) {
      // An exact match wins; only without one does the scan take the earliest registered
      // superclass or interface. E.g. with Number at 0 and Integer at 1, Integer gives 1, Long
      // gives 0 and String gives -1.
      int index = classes.indexOf(clazz);
      if (index != -1) {
         return index;
      }

      // If the input class is a subClass of a registered class, we should return the index of the registered class.
      for (int i = 0; i < classes.size(); i++) {
         if (classes.get(i).isAssignableFrom(clazz)) {
            return i;
         }
      }

      return -1;
   }
}
