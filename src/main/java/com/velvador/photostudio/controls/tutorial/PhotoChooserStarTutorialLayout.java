/*
 * Dims the photo chooser except one circle over a toolbar action, and positions a star icon to the
 * left of that circle. All measurements are computed once in the constructor from resources.
 * onDraw cuts the circle out of a full-view rect with an even-odd fill.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudiopro.R;

import java.util.ArrayList;

public class PhotoChooserStarTutorialLayout
    extends FrameLayout
{
    public final ArrayList<Entry> entries;
    public Path path = new Path();
    public Paint paint = new Paint();

    public PhotoChooserStarTutorialLayout(NewPhotoChooserActivity context)
    {
        super(context);

        inflate(getContext(), R.layout.photo_chooser_star_tutorial, this);

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // The circle's distance from the right edge: two 50 dp slots, plus 6 dp on tablets; for
        // example, 200 px on a phone at density 2.
        int starCircleOffset = (int) ((resources.getBoolean(R.bool.tablet) ? Entry.dpToPx(6, metrics) : 0) + 2 * Entry.dpToPx(50, metrics));
        // Extra toolbar height beyond 56 dp, halved below to centre the circle vertically.
        int height = resources.getDimensionPixelOffset(R.dimen.toolbar_height) - (int) Entry.dpToPx(56, metrics);

        View star = findViewById(R.id.star_icon);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) star.getLayoutParams();
        // Keeps the star 50 dp further from the right edge than the circle.
        lp.rightMargin = (int) Entry.dpToPx(50, metrics) + starCircleOffset;
        star.setLayoutParams(lp);

        entries = new ArrayList<Entry>(1);
        // Radius is 21 dp; y is half the extra toolbar height plus 8 dp, so a 56 dp toolbar gives
        // 8 dp.
        entries.add(new CircleEntry(Entry.dpToPx(21, metrics),
            starCircleOffset,
            height / 2 + Entry.dpToPx(8, metrics),
            Gravity.RIGHT | Gravity.TOP));

        setWillNotDraw(false);
        paint.setColor(NONE);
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
