/*
 * Lookup contract over the registered item classes: binders and linkers are fetched by index, and
 * firstIndexOf turns a class into that index or -1.
 */
package me.drakeet.multitype;

import androidx.annotation.NonNull;

/**
 * Holds the registered classes and the corresponding binders and linkers.
 */

public interface TypePool {

  /**
   * @param index position of the binder in the whole binders
   * @return the binder at index
   */
  @NonNull ItemViewBinder<?, ?> getItemViewBinder(int index);

  /**
   * Returns the linker stored at the same index as the binder from getItemViewBinder.
   */
  @NonNull Linker<?> getLinker(int index);

  /**
   * Get the position of register class in the whole classes
   *
   * @param clazz class to look for its position
   * @return index of the given class, -1 if not present
   */
  int firstIndexOf(@NonNull Class<?> clazz);
}
