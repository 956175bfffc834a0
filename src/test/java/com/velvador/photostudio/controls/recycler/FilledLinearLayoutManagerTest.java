package com.velvador.photostudio.controls.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The postprocessing tab strip: tabs that fit are spread over the width, more tabs scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilledLinearLayoutManagerTest {

    private static class Tabs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        Tabs(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tab = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(100, 50);
                }
            };
            tab.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
            return new RecyclerView.ViewHolder(tab) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 60);
    }

    private static RecyclerView list(int tabs) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setItemAnimator(null);
        FilledLinearLayoutManager manager = new FilledLinearLayoutManager(activity);
        list.setLayoutManager(manager);
        list.setAdapter(new Tabs(tabs));
        activity.setContentView(list, new FrameLayout.LayoutParams(1000, 60));
        layout(list);
        return list;
    }

    @Test
    public void tabsThatFitAreSpreadWithEqualPaddingAndDoNotScroll() {
        RecyclerView list = list(3);
        FilledLinearLayoutManager manager = (FilledLinearLayoutManager) list.getLayoutManager();
        // Width 1000 less a 4px divider at each end leaves 992; 692 spare px make 86 px on each tab side.
        assertEquals(3, list.getChildCount());
        assertEquals(90, manager.findViewByPosition(0).getLeft());
        assertEquals(362, manager.findViewByPosition(1).getLeft());
        assertEquals(634, manager.findViewByPosition(2).getLeft());
        assertEquals(905, manager.findViewByPosition(2).getRight());
        assertFalse(manager.canScrollHorizontally());
    }

    @Test
    public void tabsThatDontFitAreLaidInARowAndScroll() {
        RecyclerView list = list(12);
        FilledLinearLayoutManager manager = (FilledLinearLayoutManager) list.getLayoutManager();
        assertTrue(manager.canScrollHorizontally());
        assertEquals(0, manager.findViewByPosition(0).getLeft());
        assertEquals(100, manager.findViewByPosition(1).getLeft());
        assertEquals(10, list.getChildCount());
    }

    @Test
    public void tabsFillingTheWidthExactlyWithMoreToComeStillScroll() {
        RecyclerView list = list(12);
        // Width 1008 leaves 1000 px: ten tabs fill it exactly and two more remain.
        list.measure(View.MeasureSpec.makeMeasureSpec(1008, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1008, 60);
        assertTrue(list.getLayoutManager().canScrollHorizontally());
    }
}
