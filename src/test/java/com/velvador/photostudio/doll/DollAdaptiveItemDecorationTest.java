package com.velvador.photostudio.doll;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Style and layout lists space their items so the last visible one is cut, hinting at a scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DollAdaptiveItemDecorationTest {

    @Test
    public void spacingCutsTheLastVisibleItemAtAReadableFraction() {
        // 5 whole items: spread 4.6 of them, (1000 / 4.6 - 200) / 2 = 8 px a side.
        assertEquals(8, new DollAdaptiveItemDecoration(1000, 200).offset);
        // 3.33 items already show a third of the last one.
        assertEquals(0, new DollAdaptiveItemDecoration(1000, 300).offset);
        // 3.7 items: spread 3.6 of them, (1000 / 3.6 - 270) / 2 = 3 px a side.
        assertEquals(3, new DollAdaptiveItemDecoration(1000, 270).offset);

        Rect out = new Rect();
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        new DollAdaptiveItemDecoration(1000, 200).getItemOffsets(out, new View(list.getContext()), list, new RecyclerView.State());
        assertEquals(new Rect(8, 0, 8, 0), out);
    }
}
