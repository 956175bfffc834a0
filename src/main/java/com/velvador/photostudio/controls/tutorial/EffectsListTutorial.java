/*
 * Dims the view except for one rectangle over an anchor view, and sizes the inflated text to fill
 * the space above that rectangle. The constructor reads the anchor's window position once and
 * builds a single RectEntry from it. onDraw then fills the whole view except that rectangle, so
 * the anchor must already be laid out when this is built.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvador.photostudiopro.R;

public class EffectsListTutorial
    extends FrameLayout
{
    public final Entry entry;
    public final Path path = new Path();
    public final Paint paint = new Paint();

    public EffectsListTutorial(Context context, View anchor, int marginBottom)
    {
        super(context);

        View root = inflate(context, R.layout.effects_list_tutorial, this);
        setId(R.id.tutorial_root);

        //Calculate Height
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // Height of the area above the hole: the anchor's top in the window minus marginBottom.
        // For example, a top of 800 and a margin of 100 give a 700 px text area and a hole
        // starting at y 700.
        int height = location[1] - marginBottom;

        View view = root.findViewById(com.google.android.material.R.id.text);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            view.setLayoutParams(lp);
        }

        entry = new RectEntry(anchor.getWidth(), anchor.getHeight(), location[0], height, Gravity.LEFT | Gravity.TOP);

        // FrameLayout skips onDraw by default, so without this the dim is never painted.
        setWillNotDraw(false);
        paint.setColor(NONE);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Entry entry = this.entry;
        if (entry == null) return;

        int w = getWidth(), h = getHeight();

        // Full-screen dim with the entry cut out by the even-odd fill
        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        entry.draw(path, w, h);

        canvas.drawPath(path, paint);
    }

    private static final int NONE = 0x66000000;
}
