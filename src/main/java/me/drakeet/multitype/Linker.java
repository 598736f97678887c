package me.drakeet.multitype;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Determines which binder should be used based on the given item data.
 */
public interface Linker<T> {

  /**
   * @param position the data position
   * @param data the data source
   * @return the index of the binder
   */
  @IntRange(from = 0) int index(int position, @NonNull T data);
}
