package com.velvador.photostudio.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.velvador.photostudio.controls.coordinatorlayout.CollapsingCompositionLayout;
import com.velvador.photostudiopro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProportionalAndSwitcherViewsTest {

    private static Context context() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);
    }

    private static ProportionalFrameLayout layout(String ratio, String basicSide, String extraHeight, boolean padding) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sideRatio, ratio)
                .addAttribute(R.attr.basicSide, basicSide)
                .addAttribute(R.attr.extraHeight, extraHeight)
                .addAttribute(R.attr.ratioPadding, String.valueOf(padding))
                .build();
        return new ProportionalFrameLayout(context(), attrs);
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void proportionalLayoutSizesItselfToTheRatioFromItsLayoutAttributes() {
        ProportionalFrameLayout keepWidth = layout("2.0", "1", "0px", false);
        measure(keepWidth, 400, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(400, keepWidth.getMeasuredWidth());
        assertEquals(200, keepWidth.getMeasuredHeight());

        ProportionalFrameLayout keepHeight = layout("2.0", "2", "0px", false);
        measure(keepHeight, 1000, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
        assertEquals(600, keepHeight.getMeasuredWidth());
        assertEquals(300, keepHeight.getMeasuredHeight());

        // Mode 0 shrinks the side that is too long; the extra height sits below the ratio area.
        ProportionalFrameLayout fit = layout("2.0", "0", "40px", false);
        measure(fit, 400, MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY);
        assertEquals(400, fit.getMeasuredWidth());
        assertEquals(240, fit.getMeasuredHeight());
        // Too wide for the ratio area above the extra height: the width shrinks, the height stays.
        measure(fit, 700, MeasureSpec.EXACTLY, 380, MeasureSpec.EXACTLY);
        assertEquals(680, fit.getMeasuredWidth());
        assertEquals(380, fit.getMeasuredHeight());
    }

    @Test
    public void ratioPaddingCentresTheContentInsteadOfResizing() {
        ProportionalFrameLayout padded = layout("1.0", "0", "0px", true);
        measure(padded, 401, MeasureSpec.EXACTLY, 200, MeasureSpec.EXACTLY);
        assertEquals(401, padded.getMeasuredWidth());
        assertEquals(200, padded.getMeasuredHeight());
        assertArrayEquals(new int[]{101, 0, 100, 0}, new int[]{padded.getPaddingLeft(),
                padded.getPaddingTop(), padded.getPaddingRight(), padded.getPaddingBottom()});
    }

    @Test
    public void switcherHidesTheOtherViewOnceTheChosenOneIsLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View preview = new View(activity);
        View button = new View(activity);
        button.setVisibility(View.GONE);
        root.addView(preview);
        root.addView(button);
        activity.setContentView(root);
        ViewVisibilitySwitcher switcher = new ViewVisibilitySwitcher(preview, button);

        switcher.setShowFirst(false);
        assertEquals(View.VISIBLE, button.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, preview.getVisibility());

        switcher.setShowFirst(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void compositionLayoutLeavesTheSideBySideModeForAPairThatNoLongerFits() {
        CollapsingCompositionLayout layout = new CollapsingCompositionLayout(context());
        View image = new View(context());
        View overlay = new View(context());
        image.setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));
        overlay.setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));
        ViewVisibilitySwitcher switcher = new ViewVisibilitySwitcher(image, overlay);
        layout.setImages(switcher, image, overlay, null, 100f, 1f, 1f, false, null);
        assertTrue(layout.fitsWidth);
        layout.setImages(switcher, image, overlay, null, 300f, 1f, 1f, false, null);
        assertFalse(layout.fitsWidth);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) image.getLayoutParams()).leftMargin);
    }
}
