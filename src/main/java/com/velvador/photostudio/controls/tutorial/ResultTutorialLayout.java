/*
 * Builds the result screen's tutorial overlay from a set of flags. Each enabled hint shows its
 * text and arrow and adds a matching cutout to entries. The mask and cross-service hints use menu
 * circles from MenuCircleEntryFactory; the cross-service circle moves one slot left when the mask
 * circle is present. The add hint cuts a rounded square around addBtn and places its text and
 * arrow relative to that square. onDraw dims everything except those cutouts with an even-odd
 * fill.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ResultTutorialLayout
    extends FrameLayout
{
    public final ArrayList<Entry> entries;
    public Path path = new Path();
    public Paint paint = new Paint();

    public ResultTutorialLayout(ToolbarActivity context, boolean maskMenu, boolean textTap, boolean add,
                                boolean effect, boolean animate, boolean combo, boolean crossService,
                                View addBtn, View toolbarParent)
    {
        super(context);

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        View root = inflate(getContext(), R.layout.result_tutorial, this);
        setId(R.id.tutorial_root);

        if (textTap) {
            root.findViewById(R.id.tap_text_to_edit).setVisibility(VISIBLE);
        }

        Entry.MenuCircleEntryFactory factory = new Entry.MenuCircleEntryFactory(resources);

        // Holds up to three cutouts, one each for the mask, cross-service and add hints.
        entries = new ArrayList<Entry>(3);

        if (maskMenu) {
            TextView mask = root.findViewById(R.id.mask_text);
            mask.setVisibility(VISIBLE);
            root.findViewById(R.id.mask_arrow).setVisibility(VISIBLE);

            mask.setText(combo ? R.string.result_tutorial_mask_combo : R.string.result_tutorial_mask_template);

            // The mask hint takes menu slot 2, counted from the right.
            entries.add(factory.createCircleEntry(2));
        }

        if (crossService) {
            TextView cross = root.findViewById(R.id.constructor_text);
            cross.setText(combo ? R.string.combo_builder_edit_combo : R.string.combo_builder_go_to);

            View arrow = root.findViewById(R.id.constructor_arrow);
            View popText = root.findViewById(R.id.constructor_text);
            // The arrow and the text get the same visibility and margin change.
            for (int i = 0; i < 2; ++i) {
                View view = i == 0 ? arrow : popText;
                view.setVisibility(VISIBLE);
                if (maskMenu) {
                    // Shift left by one menu slot to make room for the mask circle
                    ViewGroup.LayoutParams lp = view.getLayoutParams();

                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                        // Adds startOffset + spacing to the right margin; for example, 3 + 48 = 51
                        // dp on a phone.
                        m.setMargins(m.leftMargin, m.topMargin,
                            m.rightMargin + (int) (factory.startOffset + 1 * factory.spacing),
                            m.bottomMargin);
                        view.setLayoutParams(m);
                    }
                }
            }

            // Uses slot 3 when the mask circle occupies slot 2.
            entries.add(factory.createCircleEntry(maskMenu ? 3 : 2));


        }

        if (addBtn != null && toolbarParent != null) {
            TextView text = root.findViewById(R.id.add_text);
            View arrow = root.findViewById(R.id.add_arrow);
            int resId;
            // Picks the caption from the flags in this order. For example, effect alone gives
            // result_tutorial_effects, while add with effect or animate gives result_tutorial_add.
            if (add && (effect || animate))

                resId = R.string.result_tutorial_add;

            else if (effect && animate)
                resId = R.string.result_tutorial_animate_add_effects;
            else if (effect)
                resId = R.string.result_tutorial_effects;
            else if (animate)
                resId = R.string.result_tutorial_animate;
            else if (add)
                resId = R.string.result_tutorial_add_text;
            else resId = R.string.result_tutorial_add;
            text.setText(resId);

            // Half the 56 dp side of the square cut around the add button.
            int w = (int) Entry.dpToPx(28, metrics);
            int[] loc = new int[2];
            addBtn.getLocationOnScreen(loc);
            // Only places the cutout when addBtn has a positive on-screen position and width.
            // Otherwise no square is cut, and the text and arrow still show at their layout
            // positions.
            if (loc[0] > 0 && loc[1] > 0 && addBtn.getWidth() > 0) {
                // Top-left corner of a square centred on the button, converted below from screen
                // coordinates to coordinates relative to toolbarParent.
                int x = loc[0] + addBtn.getWidth() / 2 - w;
                int y = loc[1] + addBtn.getHeight() / 2 - w;
                toolbarParent.getLocationOnScreen(loc);
                x -= loc[0];
                y -= loc[1];

                entries.add(new FabEntry(2 * w, Entry.dpToPx(16, metrics), x, y, Gravity.LEFT | Gravity.TOP));

                LayoutParams lp = (LayoutParams) text.getLayoutParams();
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                // The text sits 36 dp above the square, centred horizontally; the arrow sits 40 dp
                // left of and 14 dp above the square's corner.
                lp.setMargins(0, y - UtilsCommon.dpToPixels(36), 0, 0);
                text.setLayoutParams(lp);

                lp = (LayoutParams) arrow.getLayoutParams();
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(x - UtilsCommon.dpToPixels(40), y - UtilsCommon.dpToPixels(14), 0, 0);
                arrow.setLayoutParams(lp);
            }

            text.setVisibility(VISIBLE);
            arrow.setVisibility(VISIBLE);
        }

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
