package me.drakeet.multitype;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Determines which binder should be used based on the given item data.
 */
public interface oOOo0o0<T> {

  /**
   * @param position the data position
   * @param data the data source
   * @return the index of the binder
   */
  @IntRange(from = 0) int OooOOOO(int position, @NonNull T data);
}
