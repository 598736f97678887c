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
    static class Binder<T> extends OooOOOO<T, RecyclerView.ViewHolder> {
        Object bound;

        @Override protected RecyclerView.ViewHolder o000ooO(LayoutInflater inflater, ViewGroup parent) {
            return null;
        }

        @Override protected void oOOo0o0(RecyclerView.ViewHolder holder, T item) {
            bound = item;
        }
    }

    @Test
    public void poolAnswersForRegisteredClassesAndTheirSubclasses() {
        oO0oOoOO pool = new oO0oOoOO();
        Binder<Number> numbers = new Binder<>();
        Binder<CharSequence> texts = new Binder<>();
        oOOo0o0<CharSequence> textLinker = (position, data) -> 0;
        pool.oooO0OoO(Number.class, numbers, (position, data) -> 0);
        pool.oooO0OoO(CharSequence.class, texts, textLinker);

        assertEquals(0, pool.oOOo0o0(Number.class));
        assertEquals(0, pool.oOOo0o0(Integer.class));
        assertEquals(1, pool.oOOo0o0(String.class));
        assertEquals(-1, pool.oOOo0o0(Boolean.class));
        assertSame(texts, pool.OooOOOO(1));
        assertSame(textLinker, pool.oO0oOoOO(1));
    }

    @Test
    public void binderDefaultsBindWithoutPayloadsAndHaveNoId() {
        Binder<String> binder = new Binder<>();
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {};
        binder.oO0oOoOO(holder, "item", Collections.singletonList("payload"));
        assertEquals("item", binder.bound);
        assertEquals(RecyclerView.NO_ID, binder.OooOOOO("item"));
    }
}
