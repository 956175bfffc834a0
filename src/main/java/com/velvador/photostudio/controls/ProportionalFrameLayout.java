/*
 * Sizes a frame so its content keeps a set width-to-height ratio. It does this either by forcing
 * exact measure specs or, in padding mode, by padding the longer side so the inner area has the
 * ratio. The constructors read basicSide, ratio, ratioPadding and extraHeight from XML attributes,
 * and the setters skip calls that change nothing but otherwise request a new layout. onMeasure
 * first measures normally and measures again only when the result misses the ratio by more than
 * 0.01. paddingRect keeps the padding computed in padding mode and is re-applied before every
 * measure.
 */
package com.velvador.photostudio.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.velvador.photostudio.R;
import com.velvador.photostudio.controls.statedview.StatedFrameLayout;
import com.velvador.stickers.utils.UtilsCommon;

public class ProportionalFrameLayout extends StatedFrameLayout {
    /**
     * Width divided by height; 0 turns off all ratio handling and leaves the normal measurement.
     */
    public float ratio = 0f;
    public int basicSide = 0;
    public final Rect paddingRect = new Rect();
    public boolean ratioPadding = false;
    public int extraHeight;

    private static final String TAG = UtilsCommon.getTag(ProportionalFrameLayout.class.getSimpleName());

    public ProportionalFrameLayout(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Styleable indexes 0, 3, 2 and 1 feed basicSide, ratio, ratioPadding and extraHeight. With
     * null attrs every field keeps its default.
     */
    public final void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProportionalFrameLayout, defStyleAttr, defStyleRes);
            setBasicSide(ta.getInt(0, 0));
            setRatio(ta.getFloat(3, 0));
            boolean newRatioPadding = ta.getBoolean(2, false);
            if (ratioPadding != newRatioPadding) {
                ratioPadding = newRatioPadding;
                requestLayout();
                invalidate();
            }
            extraHeight = ta.getDimensionPixelOffset(1, 0);
            ta.recycle();
        }
    }

    public float getBasicSide() {
        return basicSide;
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Re-applies the padding from the previous pass, so any padding set from outside is
        // overwritten while padding mode is on.
        if (ratioPadding) {
            if (getPaddingLeft() != paddingRect.left
                    || getPaddingTop() != paddingRect.top
                    || getPaddingRight() != paddingRect.right
                    || getPaddingBottom() != paddingRect.bottom) {
                setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (ratio == 0f) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // If either side is positive the code carries on, so a zero side can still reach the
        // divisions below.
        if (width <= 0 && height <= 0) {
            return;
        }

        if (ratioPadding) {
            // Checks content width against content height times ratio, with the padding removed
            // from both.
            if (Math.abs(width - paddingRect.left - paddingRect.right - (height - paddingRect.top - paddingRect.bottom) * ratio) > 0.01) {
                float clipped;
                // Too wide pads left and right, e.g. 1000x500 at ratio 1 gives clipped 500, left
                // 250, right 250. Too tall pads top and bottom, e.g. 400x1000 gives top 300,
                // bottom 300.
                if (((float) width) / height > ratio) {
                    clipped = width - height * ratio;
                    paddingRect.left = Math.round(clipped / 2f);
                    // Right is taken as the remainder, so left plus right still equals the rounded
                    // clip. For example, clipped 5 gives left round(2.5)=3 and right 2.
                    paddingRect.right = Math.round(clipped - paddingRect.left);
                    paddingRect.bottom = 0;
                    paddingRect.top = 0;
                } else {
                    paddingRect.right = 0;
                    paddingRect.left = 0;
                    clipped = height - ((float) width) / ratio;
                    paddingRect.top = Math.round(clipped / 2f);
                    paddingRect.bottom = Math.round(clipped - paddingRect.top);
                }
                setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // extraHeight sits outside the ratio. Only height minus extraHeight is matched to
            // width, and extraHeight is added back to any derived height.
            if (Math.abs(width - (height - extraHeight) * ratio) > 0.01) {
                int mode = basicSide;
                // Mode 3 keeps the height (mode 2) when the view is as wide as tall or wider, and
                // keeps the width otherwise. Mode 4 does the reverse.
                if (mode == 3) {
                    if (width >= height)
                        mode = 2;
                    else
                        mode = 1;
                } else if (mode == 4) {
                    if (width <= height)
                        mode = 2;
                    else
                        mode = 1;
                }

                switch (mode) {
                    case 1: {
                        // Keeps width and derives height, e.g. width 300, ratio 1.5 and
                        // extraHeight 20 give 200 + 20 = 220.
                        height = (int) (width / ratio) + extraHeight;
                        break;
                    }
                    case 2: {
                        width = (int) ((height - extraHeight) * ratio);
                        break;
                    }
                    // Mode 0 shrinks whichever side is too large, so the result fits inside the
                    // first measurement. For example, 400x220 with extraHeight 20 and ratio 1.5
                    // gives 400 > 300, so width becomes 300.
                    default: {
                        if (width > (height - extraHeight) * ratio)
                            width = Math.round((height - extraHeight) * ratio);
                        else
                            height = Math.round(width / ratio) + extraHeight;
                        break;
                    }
                }
                // EXACTLY makes the second super.onMeasure take these sizes. In modes 1 and 2 they
                // may exceed what the parent offered.
                int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
            }
        }
    }

    public void setBasicSide(int basicSide) {
        // Any value other than 0 to 4 is stored as 0.
        if (basicSide != 1 && basicSide != 2 && basicSide != 0 && basicSide != 3 && basicSide != 4)
            basicSide = 0;
        if (this.basicSide == basicSide)
            return;
        this.basicSide = basicSide;
        requestLayout();
        invalidate();
    }

    public void setRatio(float ratio) {
        // Compared with exact float equality, so a tiny change still triggers a layout.
        if (this.ratio == ratio)
            return;
        this.ratio = ratio;
        requestLayout();
        invalidate();
    }
}
