package com.velvador.photostudio.controls.recycler;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.loaders.DataLoading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A list shows its placeholder until an adapter comes, and its empty view only once loaded data is empty. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmptyRecyclerViewTest {

    private static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DataLoading<Integer> {
        int count;
        boolean loaded;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public DiffUtil.Callback createDiffCallback(Integer newData) {
            return null;
        }

        @Override
        public void dispatchUpdates(Integer newData, DiffUtil.DiffResult diffResult) {
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public boolean isComputingLayout() {
            return false;
        }
    }

    @Test
    public void emptyViewWaitsForLoadedEmptyData() {
        Application app = RuntimeEnvironment.getApplication();
        EmptyRecyclerView list = new EmptyRecyclerView(app);
        View empty = new View(app);
        View placeholder = new View(app);
        list.setEmptyView(empty);
        list.setPlaceholderView(placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        Items items = new Items();
        list.setAdapter(items);
        assertEquals(View.GONE, placeholder.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        items.loaded = true;
        items.notifyDataSetChanged();
        assertEquals(View.VISIBLE, empty.getVisibility());
        items.count = 2;
        items.notifyItemRangeInserted(0, 2);
        assertEquals(View.GONE, empty.getVisibility());
        items.count = 0;
        items.notifyItemRangeRemoved(0, 2);
        assertEquals(View.VISIBLE, empty.getVisibility());
        list.setVisibility(View.GONE);
        assertEquals(View.GONE, empty.getVisibility());
    }
}
