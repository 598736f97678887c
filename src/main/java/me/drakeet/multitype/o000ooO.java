package me.drakeet.multitype;

import androidx.annotation.NonNull;

/**
 * Holds the registered classes and the corresponding binders and linkers.
 */

public interface o000ooO {

  /**
   * @param index position of the binder in the whole binders
   * @return the binder at index
   */
  @NonNull OooOOOO<?, ?> OooOOOO(int index);

  @NonNull oOOo0o0<?> oO0oOoOO(int index);

  /**
   * Get the position of register class in the whole classes
   *
   * @param clazz class to look for its position
   * @return index of the given class, -1 if not present
   */
  int oOOo0o0(@NonNull Class<?> clazz);
}
