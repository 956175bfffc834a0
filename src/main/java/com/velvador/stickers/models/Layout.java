/*
 * Describes a sticker canvas: a pixel size, an optional list of clips and the clip parameters
 * shared with them. Sizes can be capped so the longer side fits a maximum while the aspect ratio
 * is kept. The nested cell types turn a bounding rectangle into a list of sub-rectangles, either
 * by recursively splitting it by weights (Cell) or by reading fixed rectangles from a JSON array
 * (JsonCell). Both append into a list the caller supplies and return that same list.
 */
package com.velvador.stickers.models;

import android.graphics.RectF;
import android.os.Parcel;

import com.velvador.stickers.utils.DisplayDimension;

import java.util.ArrayList;

import org.json.JSONArray;

@SuppressWarnings("UnusedDeclaration")
public class Layout
{
    /**
     * Fixed 512 by 512 square layout.
     */
    public static final Layout FACEBOOK = new Layout(512, 512);

    private Size mSize;
    private ArrayList<Clip> mClips;
    /**
     * Starts non-null, so getClipParams returns an object unless setClipParams is later given
     * null.
     */
    private ClipParams mClipParams = new ClipParams();

    public Layout ()
    {
    }

    public Layout (final Size size)
    {
        mSize = size;
    }

    public Layout (final int width, final int height)
    {
        this(new Size(width, height));
    }

    public Layout (final float width, final float height, final int maxSize)
    {
        setSize(width, height, maxSize);
    }

    public boolean hasClips ()
    {
        // True for any assigned list, including an empty one.
        return mClips != null;
    }

    public void setSize (float width, float height, int maxSize)
    {
        // Only shrinks: a size already within maxSize is kept. Example: 3000 x 2000 with maxSize
        // 1920 gives height 2000*1920/3000 = 1280 and width 1920.
        if (width > maxSize || height > maxSize) {
            if (width > height) {
                height = height * maxSize / width;
                width = maxSize;
            } else {
                width = width * maxSize / height;
                height = maxSize;
            }
        }

        // Fractions are truncated by the int cast.
        mSize = new Size((int) width, (int) height);
    }

    public static int getDefaultUpToSize ()
    {
        // At least 1920, or the display's largest dimension if that is bigger.
        return Math.max(DisplayDimension.maxDimension, 1920);
    }

    public float getRatio ()
    {
        // -1 signals a missing or non-positive size, since a valid ratio is always positive.
        float result = -1;

        if (isValidSize()) {
            result = (float) mSize.width / (float) mSize.height;
        }

        return result;
    }

    public boolean isValidSize ()
    {
        return mSize != null && mSize.height > 0 && mSize.width > 0;
    }

    public Size getSize ()
    {
        return mSize;
    }

    public ClipParams getClipParams ()
    {
        return mClipParams;
    }

    public void setClipParams (ClipParams params)
    {
        mClipParams = params;
    }

    public ArrayList<Clip> getClips ()
    {
        return mClips;
    }


    public void setClips (ArrayList<Clip> clips)
    {
        mClips = clips;
    }

    public void readFromParcel (Parcel in)
    {
        mSize = Size.CREATOR.createFromParcel(in);
        // Parcel data is read sequentially, so the size, the flag array whose first element says
        // whether a clip list follows, and the clip params must come in exactly this order.
        if (in.createBooleanArray()[0])
            mClips = in.createTypedArrayList(Clip.CREATOR);
        mClipParams = ClipParams.CREATOR.createFromParcel(in);
    }

    public static interface AbsCell
    {
        /**
         * Implementations append rectangles to cells and return the same list.
         */
        ArrayList<RectF> fillCellsRect (RectF bounds, ArrayList<RectF> cells);
    }

    public static class Cell implements AbsCell
    {
        @SuppressWarnings("UnusedDeclaration")
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;

        /**
         * mWeight is relative to the sum of the siblings' weights, not an absolute fraction.
         */
        private float mWeight;
        private int mOrientation;
        private Cell[] mChildren;

        public static Cell[] createCells (int num)
        {
            // Equal weights of 1/num; fillCellsRect normalizes by the sum, so only the ratios
            // matter.
            Cell[] cells = new Cell[num];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new Cell(1f / num);
            }
            return cells;
        }

        public static Cell createGrid (int Vcells, int Hcells)
        {
            // The root splits the width (orientation 0 is HORIZONTAL) into Vcells strips, and each
            // strip stacks Hcells cells top to bottom.
            Cell[] cells = new Cell[Vcells];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new Cell(1f / Vcells, Cell.VERTICAL, Cell.createCells(Hcells));
            }
            return new Cell(1, 0, cells);
        }

        public static Cell createGrid (int num)
        {
            // V strips of up to H cells; the V*H - num spare slots are taken off one per strip.
            // Example num=5: V=3, H=2, remaining=1, so only the middle strip (i = V/2 = 1) loses a
            // cell, giving 2,1,2. num=7: V=3, H=3, remaining=2, so strips 0 and 2 lose one each,
            // giving 2,3,2.
            int V = (int) Math.ceil(Math.sqrt(num));
            int H = (int) Math.ceil((float) num / V);
            int remaining = V * H - num;

            // The 0b0001 mode takes the single spare slot from the middle strip; 0b0111 takes one
            // slot from each even-indexed strip while any remain.
            int center = remaining == 1 ? 0b0001 : 0b0111;

            Cell[] cells = new Cell[V];
            for (int i = 0; i < cells.length; i++) {
                int localH;
                if (remaining > 0 && ((center == 0b0001 && i == V / 2) || (center == 0b0111 && i % 2 == 0))) {
                    localH = H - 1;
                    --remaining;
                } else {
                    localH = H;
                }
                cells[i] = new Cell(1f / V, Cell.VERTICAL, Cell.createCells(localH));
            }

            return new Cell(1, 0, cells);
        }

        public Cell (float weight)
        {
            mWeight = weight;
        }

        public Cell (float weight, int orientation, Cell[] children)
        {
            mWeight = weight;
            setChildren(orientation, children);
        }

        public void setChildren (int orientation, Cell[] children)
        {
            mOrientation = orientation;
            mChildren = children;
        }

        private boolean hasChild ()
        {
            return mChildren != null && mChildren.length > 0;
        }

        @Override
        public ArrayList<RectF> fillCellsRect (RectF bounds, ArrayList<RectF> rects)
        {
            // A leaf adds the very bounds object it was given, not a copy.
            if (!hasChild()) {
                rects.add(bounds);
            } else {
                RectF mChildBounds;
                float sumWeight = 0;
                for (Cell child : mChildren) {
                    sumWeight += child.mWeight;
                }

                float start = 0;

                for (Cell child : mChildren) {
                    // Example: weights 1, 1, 2 sum to 4, so the children span 0-0.25, 0.25-0.5 and
                    // 0.5-1 of the width or height.
                    float child_norm_width = child.mWeight / sumWeight;

                    float end = start + child_norm_width;

                    if (mOrientation == Cell.HORIZONTAL) {
                        mChildBounds = new RectF(bounds.left + start * bounds.width(),
                                bounds.top,
                                bounds.left + end * bounds.width(),
                                bounds.bottom);
                    } else {
                        mChildBounds = new RectF(bounds.left,
                                bounds.top + start * bounds.height(),
                                bounds.right,
                                bounds.top + end * bounds.height());
                    }

                    // make sure to snap to edges
                    mChildBounds.intersect(bounds);

                    // Recursion appends leaves depth-first, so rectangle order follows the order
                    // of the children.
                    child.fillCellsRect(mChildBounds, rects);

                    start = end;
                }
            }

            return rects;
        }
    }

    public static class JsonCell implements AbsCell
    {
        public final String jsonString;

        public JsonCell (String jsonString)
        {
            this.jsonString = jsonString;
        }

        @Override
        public ArrayList<RectF> fillCellsRect (RectF bounds, ArrayList<RectF> rects)
        {
            try {
                // Each entry is read as a four-number array of left, top, right, bottom; bounds is
                // not used. A parse error stops the loop and keeps the rectangles already added.
                JSONArray json = new JSONArray(jsonString);
                for (int i = 0; i < json.length(); ++i) {
                    JSONArray bbNormalized = json.getJSONArray(i);
                    rects.add(new RectF((float) bbNormalized.getDouble(0), (float) bbNormalized.getDouble(1),
                            (float) bbNormalized.getDouble(2), (float) bbNormalized.getDouble(3)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rects;
        }
    }
}
