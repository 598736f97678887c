/*
 * Tests MultiTypePool lookups and ItemViewBinder's default methods, run under Robolectric so that
 * a real View and its Context exist. The pool test registers Number and then CharSequence, each
 * with a binder and a linker, and checks lookups by class and by index. The binder test calls
 * inherited defaults on a Binder that records its last bound item.
 */
package me.drakeet.multitype;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypePoolTest {
    static class Binder<T> extends ItemViewBinder<T, RecyclerView.ViewHolder> {
        Object bound;

        @Override protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return null;
        }

        @Override protected void onBindViewHolder(RecyclerView.ViewHolder holder, T item) {
            bound = item;
        }
    }

    @Test
    public void poolAnswersForRegisteredClassesAndTheirSubclasses() {
        MultiTypePool pool = new MultiTypePool();
        Binder<Number> numbers = new Binder<>();
        Binder<CharSequence> texts = new Binder<>();
        Linker<CharSequence> textLinker = (position, data) -> 0;
        pool.register(Number.class, numbers, (position, data) -> 0);
        pool.register(CharSequence.class, texts, textLinker);

        assertEquals(0, pool.firstIndexOf(Number.class));
        // Integer was never registered but resolves to the Number entry at 0; String resolves to
        // CharSequence at 1, and the unrelated Boolean gives -1.
        assertEquals(0, pool.firstIndexOf(Integer.class));
        assertEquals(1, pool.firstIndexOf(String.class));
        assertEquals(-1, pool.firstIndexOf(Boolean.class));
        assertSame(texts, pool.getItemViewBinder(1));
        assertSame(textLinker, pool.getLinker(1));
    }

    @Test
    public void binderDefaultsBindWithoutPayloadsAndHaveNoId() {
        Binder<String> binder = new Binder<>();
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {};
        // The payload overload is not overridden, yet the item still reaches the two-argument
        // onBindViewHolder, as bound shows.
        binder.onBindViewHolder(holder, "item", Collections.singletonList("payload"));
        assertEquals("item", binder.bound);
        assertEquals(RecyclerView.NO_ID, binder.getItemId("item"));
    }
}
