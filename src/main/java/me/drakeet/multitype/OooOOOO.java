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
public abstract class OooOOOO<T, VH extends RecyclerView.ViewHolder> {


  @NonNull
  protected abstract VH o000ooO(
      @NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent
  );

  /**
   * Binds with payloads; by default the payloads are ignored and the
   * two-argument bind is used.
   */
  protected void oO0oOoOO(
      @NonNull VH holder,
      @NonNull T item,
          @NonNull List<Object> payloads
  ) {
    oOOo0o0(holder, item);
  }

  protected abstract void oOOo0o0(
      @NonNull VH holder,
      @NonNull T item
  );


  /**
   * @return the item id, {@link RecyclerView#NO_ID} by default.
   */
  protected long OooOOOO(@NonNull T item) {
    return RecyclerView.NO_ID;
  }

  protected boolean oOooO0Oo(@NonNull VH holder) {
    return false;
  }

  protected void oO0ooO0O(@NonNull VH holder) {

  }

  protected void oO0oooO(@NonNull VH holder) {

  }

  protected void oooooOO0(@NonNull VH holder) {

  }
}
