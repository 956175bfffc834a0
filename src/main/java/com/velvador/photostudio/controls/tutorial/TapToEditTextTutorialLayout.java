/*
 * Shades the whole layout with translucent black and lets each entry in a list shape that shade on
 * every draw. The constructor inflates the tutorial content and adds a single CircleEntry built
 * from screen metrics. onDraw rebuilds one path from the layout rectangle plus each entry's
 * contribution and fills it with shadePaint.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.velvador.photostudiopro.R;

import java.util.ArrayList;

public class TapToEditTextTutorialLayout extends FrameLayout {
    /**
     * Initialize a new spotlight layout.
     *
     * @param context The context.
     */
    public TapToEditTextTutorialLayout(@NonNull Context context) {
        super(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This is a tenth of the screen width, so a 1080-pixel screen gives 108.
        int padding = metrics.widthPixels / 10;

        inflate(getContext(), R.layout.tap_to_edit_text_tutorial, this);
        setId(R.id.tutorial_root);

        entries = new ArrayList<>(1);

        float r = Entry.dpToPx( 24, metrics);
        // r comes from Entry.dpToPx(24, metrics), and the second argument is padding minus r. At
        // density 3 on a 1080-pixel screen that is 108 - 72 = 36.
        entries.add(new CircleEntry(r, padding - r, 0, Gravity.BOTTOM | Gravity.LEFT));

        // This is needed for FrameLayout to call onDraw at all.
        setWillNotDraw(false);
        shadePaint.setColor(0x66000000);
    }

    /**
     * The shade painter.
     */
    public Paint shadePaint = new Paint();
    public final ArrayList<Entry> entries;
    /**
     * A temporary (cached) path that will be allocated once here for storing the path that will
     * be clipped from the mask.
     */
    public Path clipPath = new Path();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (entries == null) {
            return;
        }

        int right = getWidth();
        int bottom = getHeight();
        clipPath.reset();
        clipPath.addRect(
                0, 0,
                right, bottom,
                Path.Direction.CW
        );
        // Under even-odd filling, any area enclosed an even number of times by the path stays
        // unshaded.
        clipPath.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            // Each entry gets the shared path and the current width and height, in list order.
            entry.draw(clipPath, right, bottom);
        }

        canvas.drawPath(
                clipPath,
                shadePaint);
    }
}
