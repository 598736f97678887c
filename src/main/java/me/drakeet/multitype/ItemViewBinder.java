/*
 * Base for one item type's binder: a subclass creates a view holder and binds an item of type T to
 * it, and may override the lifecycle hooks, which do nothing by default. The payload bind falls
 * back to the full bind, so a binder that wants partial updates must override it; items have no
 * stable id unless getItemId is overridden.
 */
package me.drakeet.multitype;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Creates and binds the view holders for one item type.
 *
 * @param <T> the entity type (i.e. item type)
 */
public abstract class ItemViewBinder<T, VH extends RecyclerView.ViewHolder> {


  @NonNull
  protected abstract VH onCreateViewHolder(
      @NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent
  );

  /**
   * Binds with payloads; by default the payloads are ignored and the
   * two-argument bind is used.
   */
  protected void onBindViewHolder(
      @NonNull VH holder,
      @NonNull T item,
          @NonNull List<Object> payloads
  ) {
    onBindViewHolder(holder, item);
  }

  protected abstract void onBindViewHolder(
      @NonNull VH holder,
      @NonNull T item
  );


  /**
   * @return the item id, {@link RecyclerView#NO_ID} by default.
   */
  protected long getItemId(@NonNull T item) {
    // NO_ID is -1, meaning the item has no stable id.
    return RecyclerView.NO_ID;
  }

  /**
   * false tells RecyclerView not to recycle a holder whose recycling failed, which is its own
   * default answer.
   */
  protected boolean onFailedToRecycleView(@NonNull VH holder) {
    return false;
  }

  protected void onViewAttachedToWindow(@NonNull VH holder) {

  }

  protected void onViewDetachedFromWindow(@NonNull VH holder) {

  }

  protected void onViewRecycled(@NonNull VH holder) {

  }
}
