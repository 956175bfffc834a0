/*
 * Dims the photo chooser except a full-width band over its multi-select content list, and places
 * the text below the band, or above it when there is no room. The constructor measures the list
 * against the anchor and records centerY. A one-shot global layout listener then calls
 * animateReveal(true). Hiding goes through animateReveal(false, popup), which dismisses the popup
 * when the animation ends. If the list view is absent, no hole is cut and centerY stays 0.
 */
package com.velvador.photostudio.controls.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserMultiMoveTutorialLayout
    extends FrameLayout
{
    public final ArrayList<Entry> entries;
    public Path path = new Path();
    public Paint paint = new Paint();
    /**
     * Vertical middle of the highlighted band, used as the reveal's centre.
     */
    public int centerY;

    public PhotoChooserMultiMoveTutorialLayout(NewPhotoChooserActivity context, View anchor)
    {
        super(context);

        inflate(getContext(), R.layout.photo_chooser_multi_move_tutorial, this);
        View list = context.findViewById(R.id.new_photo_chooser_multi_content);

        entries = new ArrayList<Entry>(3);

        if (list != null) {
            int[] loc = new int[2];
            int top;
            anchor.getLocationOnScreen(loc);
            top = loc[1];
            list.getLocationOnScreen(loc);
            // The list's top relative to the anchor's top, both measured on screen.
            int y = loc[1] - top;
            int height = list.getHeight();

            View container = findViewById(R.id.text_container);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();

            // Places the text above the list when the list's bottom falls within 120 dp of the
            // anchor's bottom. At density 3 with an 1800 px anchor, the threshold is 1440; y 1000
            // and height 500 end at 1500, so the text goes above.
            if (y + height > anchor.getHeight() - UtilsCommon.dpToPixels(120)) {
                lp.gravity = Gravity.BOTTOM;
                lp.topMargin = 0;
                // Puts the container's bottom 8 dp above the list top: in the example, 24 + 800
                // leaves the bottom at 976.
                lp.bottomMargin = UtilsCommon.dpToPixels(8) + (anchor.getHeight() - y);
                TextView first = findViewById(android.R.id.text1);
                TextView second = findViewById(android.R.id.text2);

                first.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Moves the arrow drawable to the second line's bottom so it points down at the
                // list.
                second.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_tooltip_arrow_2);
            } else {
                lp.topMargin = y + height;

            }
            container.setLayoutParams(lp);


            // A width of -1 makes the band as wide as the overlay.
            entries.add(new RectEntry(-1, height, 0, y, Gravity.LEFT | Gravity.TOP));
            centerY = y + height / 2;

        }

        setWillNotDraw(false);
        paint.setColor(NONE);

        final ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    animateReveal(true, null);
                    // Removes itself so the reveal runs only once, after the first layout, when
                    // the view has a size.
                    AppHelpers.removeOnGlobalLayoutListener(PhotoChooserMultiMoveTutorialLayout.this, observer, this);
                }
            });
        }
    }

    /**
     * popup is only used when hiding, so it may be null when visible is true. Hiding does nothing
     * unless the layout is currently visible.
     */
    public void animateReveal(final boolean visible, final PopupWindow popup) {
        if (visible || getVisibility() == View.VISIBLE) {

            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The reveal circle grows from 40 dp to the larger screen dimension. It is centred
                // 124 dp from the right edge, at centerY.
                int maxRadius = Math.max(metrics.widthPixels, metrics.heightPixels);
                int minRadius = UtilsCommon.dpToPixels(40);
                int cx = metrics.widthPixels - UtilsCommon.dpToPixels(124);
                int cy = centerY;
                Animator animator;
                if (visible) {
                    setVisibility(View.VISIBLE);
                    animator = ViewAnimationUtils.createCircularReveal(PhotoChooserMultiMoveTutorialLayout.this, cx, cy, minRadius, maxRadius);
                } else
                    animator = ViewAnimationUtils.createCircularReveal(PhotoChooserMultiMoveTutorialLayout.this, cx, cy, maxRadius, minRadius);
                animator.setDuration(500);
                final PhotoChooserMultiMoveTutorialLayout layout = this;
                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible && !UtilsCommon.isUnavailable(layout))
                            popup.dismiss();
                    }

                });
                animator.start();
            } catch (final Throwable t) {
                // If the animator cannot be created or started, the target visibility is applied
                // at once, and the popup is still dismissed when hiding.
                t.printStackTrace();
                int v = visible ? View.VISIBLE : View.GONE;
                if (getVisibility() != v)
                    setVisibility(v);
                if (!visible && !UtilsCommon.isUnavailable(this))
                    popup.dismiss();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        ArrayList<Entry> entries = this.entries;
        if (entries == null) return;

        int w = getWidth(), h = getHeight();

        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry t : entries)
            t.draw(path, w, h);

        canvas.drawPath(path, paint);
    }

    private static final int NONE = 0x66000000;
}
