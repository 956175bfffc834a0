/*
 * A tutorial overlay that inflates its hint layout and dims the whole view with a translucent
 * black path that has circular holes cut into it. The constructor builds the list of hole entries
 * from dp offsets and adds the share and mask holes only when those flags are set. onDraw rebuilds
 * the path from a full rect plus each entry's circle.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvador.photostudiopro.R;

import java.util.ArrayList;

public class ConstructorStartTutorialLayout extends FrameLayout {

    public static final int NO_OFFSET = 0;

    public Path path = new Path();
    public Paint paint = new Paint();

    public final ArrayList<Entry> entries;

    public ConstructorStartTutorialLayout(Context context, boolean showShare, boolean showMask) {
        super(context);
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // difference between the actual toolbar height and 56dp
        float buttonYOffset = resources.getDimensionPixelOffset(R.dimen.toolbar_height) - Entry.dpToPx(56, metrics);

        inflate(getContext(), R.layout.constructor_start_tutorial, this);
        setId(R.id.tutorial_root);

        entries = new ArrayList<>(3);

        // A radius of 23dp with a 5dp left gap puts the hole's center 28dp from the left. Its top
        // gap is 61dp plus the toolbar's extra height.
        entries.add(new CircleEntry(Entry.dpToPx(23, metrics), Entry.dpToPx(5, metrics), buttonYOffset + Entry.dpToPx(61, metrics), Gravity.TOP | Gravity.LEFT));

        entries.add(new CircleEntry(Entry.dpToPx(28, metrics), Entry.dpToPx(12, metrics), Entry.dpToPx(12, metrics), Gravity.BOTTOM | Gravity.LEFT));

        entries.add(new FabEntry(metrics, 24, 104, Gravity.BOTTOM | Gravity.RIGHT));

        // share button
        findViewById(R.id.share).setVisibility(showShare ? VISIBLE : GONE);
        if (showShare) {
            // On tablets the hole sits 8dp from the right edge, otherwise 2dp. Only half of the
            // toolbar's extra height is added vertically.
            entries.add(new CircleEntry(Entry.dpToPx(21, metrics), Entry.dpToPx(resources.getBoolean(R.bool.tablet) ? 8 : 2, metrics), buttonYOffset / 2 + Entry.dpToPx(8, metrics), Gravity.TOP | Gravity.RIGHT));
        }

        // mask tutorial
        if (showMask) {
            View[] maskViews = {findViewById(R.id.mask_arrow), findViewById(R.id.mask_text)};
            for (View view : maskViews) {
                view.setVisibility(VISIBLE);
                // Without a share button, the right margin of the mask arrow and of the text
                // shrinks by 50dp, in step with the smaller shift of the mask hole below.
                if (!showShare) {
                    ViewGroup.LayoutParams layout = view.getLayoutParams();
                    if (layout instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layout).setMargins(
                                ((ViewGroup.MarginLayoutParams) layout).leftMargin,
                                ((ViewGroup.MarginLayoutParams) layout).topMargin,
                                ((ViewGroup.MarginLayoutParams) layout).rightMargin - (int) Entry.dpToPx(50, metrics),
                                ((ViewGroup.MarginLayoutParams) layout).bottomMargin);
                        view.setLayoutParams(layout);
                    }
                }
            }
            // With share shown, the mask hole is pushed 50dp further from the right edge so that
            // it sits beside the share hole. Without share, the shift is 1dp.
            int shift = showShare ? 50 : 1;
            entries.add(new CircleEntry(Entry.dpToPx(21, metrics), Entry.dpToPx(shift + (resources.getBoolean(R.bool.tablet) ? 8 : 2), metrics), buttonYOffset / 2 + Entry.dpToPx(8, metrics), Gravity.TOP | Gravity.RIGHT));
        }

        setWillNotDraw(false);
        paint.setColor(0x66000000);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entries == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // The path is reused across frames, so it must be reset before the rect and circles are
        // added again.
        path.reset();
        // first rect
        path.addRect(0, 0, width, height, Path.Direction.CW);

        // Even-odd fill leaves each circle inside the rect unpainted. Where two circles overlap,
        // the shared area would be painted dim again.
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.draw(path, width, height);
        }

        canvas.drawPath(path, paint);
    }
}
