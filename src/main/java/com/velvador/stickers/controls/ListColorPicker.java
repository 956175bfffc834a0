/*
 * Shows a horizontal list of colour swatches read from one of two colour-array resources; a tap
 * records the colour as selected, rebinds the list to move the highlight, and reports the colour
 * to an optional listener. The picker and its adapter each keep a selectedColor, and the click
 * listener updates both. Each item view carries its colour in its tag, which the single shared
 * click listener reads back. Colours are compared as whole ARGB ints, so the starting colour is
 * made opaque before it is matched against the array.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.stickers.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class ListColorPicker extends FrameLayout {

    public final RecyclerView recyclerView;
    public int selectedColor;
    /**
     * The starting colour with every RGB bit set, so only its alpha byte matters: a start of
     * 0x80123456 gives 0x80FFFFFF, and a tap on 0xFFFF0000 is then reported as 0x80FF0000.
     */
    public final int colorRgb;
    public OnColorChangedListener onColorChangedListener;

    private void setColor(int rgba) {
        selectedColor = rgba;
    }

    public static class ColorListAdapter extends RecyclerView.Adapter {

        public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
            public static final int layoutRes = R.layout.stckr_popup_color_list_item;
            public ImageView swatch;

            public ViewHolder(LayoutInflater inflater, ViewGroup container) {
                super(inflater.inflate(layoutRes, container, false));
                swatch = (ImageView) itemView.findViewById(android.R.id.icon);
            }

            @Override
            public void recycle() {
                itemView.setOnClickListener(null);
            }
        }

        public final LayoutInflater inflater;
        public final int[] colors;
        public final View.OnClickListener clickListener;
        /**
         * Draws a 3×3 grid from the first nine TextStickerDrawable.PALETTE_COLORS, filling rows
         * left to right: index ij goes to column ij % 3 and row ij / 3, so ij = 5 lands in column
         * 2, row 1. The Paint passed to draw is recoloured for each cell.
         */
        public ShapeDrawable checkerDrawable = new ShapeDrawable(new Shape() {
            @Override public void draw(Canvas canvas, Paint paint) {
                float chunkWidth = getWidth() / 3f;
                float chunkHeight = getHeight() / 3f;
                for (int ij = 0; ij < 9; ij++) {
                    paint.setColor(TextStickerDrawable.PALETTE_COLORS[ij]);
                    int i = ij % 3;
                    int j = ij / 3;
                    canvas.drawRect(i*chunkWidth,j*chunkHeight, (i+1)*chunkWidth, (j+1)*chunkHeight, paint);
                }
            }
        });

        public int selectedColor;

        /**
         * showPalette chooses which colour-array resource fills the list. The checker drawable's
         * paint is reset from a new FILL paint, and the drawable gets 100×100 bounds with a
         * matching intrinsic size so the ImageView can scale it like a fixed-size image.
         */
        public ColorListAdapter(Context context, int selectedColor, boolean showPalette, View.OnClickListener clickListener) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.colors = context.getResources().getIntArray(showPalette ? R.array.stckr_color_collection : R.array.stckr_color_no_palette_collection);
            this.clickListener = clickListener;
            this.selectedColor = selectedColor;

            Paint clear = new Paint();
            clear.setStyle(Paint.Style.FILL);
            checkerDrawable.setBounds(0, 0, 100, 100);
            checkerDrawable.setIntrinsicWidth(100);
            checkerDrawable.setIntrinsicHeight(100);
            checkerDrawable.getPaint().set(clear);
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        /**
         * The item id is the colour itself; widening int to long keeps the sign, so the cast back
         * in onBindViewHolder restores the exact colour.
         */
        @Override
        public long getItemId(int i) {
            return colors[i];
        }

        /**
         * All items share one layout, so that layout's resource id also serves as the only view
         * type.
         */
        @Override
        public int getItemViewType(int position) {
            return ViewHolder.layoutRes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
            ViewHolder vh = (ViewHolder) h;
            // Plain swatches are drawn with their alpha ANDed with 0xDD, so opaque 0xFFFF0000 is
            // shown as 0xDDFF0000; the selection test below uses the colour before masking.
            int color = (int)getItemId(i);

            // Entries whose RGB part is 0x12345 show the multi-colour swatch instead of a plain colour.
            vh.swatch.setImageDrawable((color & 0x00FFFFFF) == 0x12345 ?
                    checkerDrawable : new ColorDrawable(color & 0xDDFFFFFF));

            View itemView = vh.itemView;
            // Selection means exact ARGB equality with the adapter's selectedColor, so a colour
            // that differs only in alpha is not highlighted; the foreground is set only when the
            // item root is a FrameLayout.
            boolean selected = color == selectedColor;
            if (itemView instanceof FrameLayout) {
                ((FrameLayout) itemView).setForeground(itemView.getResources().getDrawable(
                        selected ? R.drawable.stckr_edit_panel_bg_grid_item_selected : R.drawable.stckr_grid_selector,
                        itemView.getContext().getTheme()));
            }
            // The tag holds the colour before masking, and itemClickListener reads it back with an
            // int cast.
            vh.itemView.setTag(color);
            Utils.ToastInspector toastInspector = Utils.toastInspector;
            vh.itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder h) {
            // Clears the swatch, foreground, tag and click listener so a reused holder keeps
            // nothing from its previous item.
            ViewHolder vh = (ViewHolder)h;
            super.onViewRecycled(vh);
            vh.swatch.setImageDrawable(null);
            View itemView = vh.itemView;
            if (itemView instanceof FrameLayout) {
                ((FrameLayout) itemView).setForeground(null);
            }
            vh.itemView.setTag(null);
            vh.recycle();
        }


    }

    public ListColorPicker(Context context, int color, boolean showPalette) {
        super(context);

        // The caller's alpha is kept in colorRgb, while the selection is made opaque for matching:
        // 0x80123456 gives a selectedColor of 0xFF123456.
        colorRgb = color | 0x00FFFFFF;
        setColor(color | 0xFF000000);

        // The inflated layout must contain a RecyclerView with id android.R.id.list; the adapter
        // is created before that lookup and attached after it.
        FrameLayout.inflate(getContext(), R.layout.stckr_color_picker, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        ColorListAdapter adapter = new ColorListAdapter(getContext(), selectedColor, showPalette, itemClickListener);
        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Scrolls to the first entry equal to the opaque selection; when nothing matches, the list
        // starts at position 0.
        int selectedPosition = 0;
        for (int i = 0; i < adapter.colors.length; i++) {
            if (adapter.colors[i] == adapter.selectedColor) {
                selectedPosition = i;
                break;
            }
        }
        recyclerView.scrollToPosition(selectedPosition);
    }

    public void setOnColorChangeListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor passes it to the adapter.
     */
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            if(UtilsCommon.onClickImpl(view))
                return;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // Updates the picker's and the adapter's selectedColor, then rebinds every item so
                // the old and new items swap highlight; the listener gets the colour masked with
                // colorRgb.
                int color = (int)view.getTag();
                setColor(color);
                ((ColorListAdapter)recyclerView.getAdapter()).selectedColor = color;
                recyclerView.getAdapter().notifyDataSetChanged();
                if (onColorChangedListener != null) {
                    onColorChangedListener.onColorChanged(selectedColor & colorRgb);
                }
            }
        }
    };

    public interface OnColorChangedListener {
        void onColorChanged(int rgb);
    }
}
