/*
 * Defines parcelable text styles that paint sticker text onto a Canvas as plain fill, outline,
 * drop shadow, offset copy, background box or linear gradient, plus a static registry that maps
 * ids to the built-in styles. To render a style, drawBackground runs first: it paints any Back box
 * and builds the gradient shader for the current bounds. Then draw runs for each step up to
 * getDrawTextStepsCount. Each draw configures one or more paints and hands them to a Drawer, which
 * draws either a preview string in a rectangle or text along a Path. drawPreview and
 * drawTextOnPath lock on the class, so their use of the reused scratch objects and drawer fields
 * does not interleave. Subclass constructors widen the correction bounds by how far their
 * outlines, shadows or padding reach past the text.
 */
package com.velvador.stickers.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.velvador.stickers.controls.TextStickerDrawable;
import com.velvador.stickers.utils.AssetTypefaceManager;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.StringUtils;

import java.util.Arrays;

/**
 * Base style. Its final fields hold the style parameters, and its mutable scratch objects are
 * overwritten on every draw. mInColor, mOutColor and the shadow values mean different things per
 * subclass: Shadow stores its shadow color in mOutColor, ShadowOutline stores the shadow color in
 * mInColor and the outline color in mOutColor, and Background stores its box color in mOutColor.
 */
public abstract class TextStyle implements Parcelable {
    /**
     * True only on API levels 26 and 27. drawBackground uses it to take the gradient's vertical
     * extent from font metrics when drawing with MainDrawer, and to leave the gradient endpoints
     * unrotated.
     */
    private static boolean IS_OREO = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27;
    /**
     * A near-zero radius used by many table entries. Shadow radii pass through limitRadius, which
     * raises anything below 1 to 1, so these styles get a hard shadow with radius 1.
     * drawBackground also uses the value as its threshold for treating an angle as a rotation.
     */
    private static final float ZERO_RADIUS = 0.00001f;

    /**
     * ROUND on most devices, BEVEL only on legacy devices that are not tablets. Every stroked
     * outline and spread paint in this file gets its join from here.
     */
    private static final Paint.Join STROKE_JOIN = !UtilsCommon.isLegacyDevice() || UtilsCommon.isTablet() ? Paint.Join.ROUND : Paint.Join.BEVEL;

    /**
     * Measured against the text width to decide how many underscores make up an underline.
     */
    private static final String UNDERLINE_SYMBOL = "_";
    /**
     * Fixed four-character underline drawn under preview text.
     */
    private static final String UNDERLINE_PREVIEW = "____";
    /**
     * One hundred underscores. drawTextOnPath takes a prefix of this, so an underline is never
     * longer than 100 symbols.
     */
    private static final String UNDERLINE =
            "____________________________________________________________________________________________________";

    /**
     * Decide which of text, in or out color getAdjustableColor reports as user-adjustable.
     * COLOR_FLAG_TEXT also decides whether ShadowOutline fills its text with the caller's paint
     * unchanged. These occupy the three lowest bits, apart from the draw flags below.
     */
    public static final int COLOR_FLAG_TEXT = 0b1,
            COLOR_FLAG_IN = 0b10,
            COLOR_FLAG_OUT = 0b100;

    /**
     * Behavior bits combined with the color flags in mFlag. hasFlag requires every bit of its
     * argument to be set, so these are tested one at a time.
     */
    public static final int FLAG_DRAW_XFERMODE = 0b10000000000,
            FLAG_DRAW_OUTLINE_ON_OFFSET = 0b100000000,
            FLAG_DRAW_OUTLINE_ONLY = 0b1000000000,
            FLAG_BACKGROUND_SEPARATE = 0b10000000,
            FLAG_UNDERLINED = 0b1000000,
            FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW = 0b10000,
            FLAG_DRAW_FORCE_STROKE = 0b100000,
            FLAG_SHADOW_COLOR_FROM_PAINT = 0b1000000000000,
            FLAG_OUT_COLOR_FROM_PAINT = 0b10000000000000,
            FLAG_TEXT_COLOR_FROM_PAINT = 0b100000000000000;

    /**
     * Scratch rectangle shared by background drawing, gradient bounds and the xfermode layer
     * bounds. Its contents are only valid within a single call.
     */
    public final RectF reusedRectF = new RectF();
    /**
     * Scratch paint that several members alias: backgroundPaint here, and outlinePaint or
     * backgroundPaint in the subclasses. Any user must fully reconfigure it before drawing,
     * because the previous user's state remains.
     */
    public final TextPaint reusedPaint = new TextPaint();
    /**
     * One drawer per instance, reused for every preview call. Its fields are set right before draw
     * and cleared by release.
     */
    private final PreviewDrawer previewDrawer = new PreviewDrawer();
    private final MainDrawer mainDrawer = new MainDrawer();
    /**
     * Scratch matrix used for background rotation, gradient endpoint rotation and offset
     * translation.
     */
    public final Matrix reusedMatrix = new Matrix();
    private final Paint.FontMetrics reusedFontMetrics = new Paint.FontMetrics();
    /**
     * Same object as reusedPaint, not a copy. drawBackground therefore resets its flags, style,
     * stroke width, color and shadow before each use.
     */
    private final TextPaint backgroundPaint = reusedPaint;
    /**
     * Scratch point that holds a rotated shadow offset or band offset.
     */
    public final PointF reusedPointF = new PointF();

    public final int mId;
    public final int mInColor;
    public final int mOutColor;
    /**
     * Outline stroke width in pixels after the subclass converts it from dp. Background reuses it
     * as its box stroke width.
     */
    public final float mOutlineRadius;
    public final float mShadowRadius;
    public final float mShadowDx;
    public final float mShadowDy;
    public final String mTextFont;
    public final int mTextColor;
    /**
     * Bitwise OR of the COLOR_FLAG_* and FLAG_* constants, read through hasFlag.
     */
    public final int mFlag;
    public final Gradient mGradient;
    public final Back mBack;
    public final Bundle mOptions;
    /**
     * Pixel extents by which drawn content reaches past the text bounds. Left and top are zero or
     * negative, right and bottom zero or positive. The base constructor seeds them from the Back
     * padding and subclass constructors add their own reach. They are mutable, copied by the copy
     * constructor and parceled.
     */
    public float correctionLeft;
    public float correctionTop;
    public float correctionRight;
    public float correctionBottom;
    /**
     * Rebuilt by drawBackground on every call when mGradient is set. getGradient applies it only
     * after that has happened.
     */
    private LinearGradient linearGradient;
    /**
     * Cached copy of the caller's paint that carries the shader. It is created once and then
     * overwritten on each getGradient call.
     */
    private TextPaint linearGradientPaint;


    /**
     * Rounded box drawn behind the text by the base drawBackground. A positive stroke draws an
     * outline; a stroke of zero fills the box. padding, stroke and radius are in pixels before
     * scaleValue is applied.
     */
    public static class Back implements Parcelable {
        /**
         * Ten dp, converted to pixels once when the class is loaded.
         */
        public static final float DEFAULT_PADDING = UtilsCommon.intDpToPx(10);
        private final float padding;
        private final int color;
        private final float stroke;
        private final float radius;

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other corrupts every field that follows.
         */
        public Back(Parcel in) {
            padding = in.readFloat();
            color = in.readInt();
            stroke = in.readFloat();
            radius = in.readFloat();
        }

        public Back(float padding, int color, float stroke, float radius) {
            this.padding = padding;
            this.color = color;
            this.stroke = stroke;
            this.radius = radius;
        }

        public static final Creator<Back> CREATOR = new Creator<Back>() {
            @Override
            public Back createFromParcel(Parcel in) {
                return new Back(in);
            }

            @Override
            public Back[] newArray(int size) {
                return new Back[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeFloat(padding);
            parcel.writeInt(color);
            parcel.writeFloat(stroke);
            parcel.writeFloat(radius);
        }
    }

    /**
     * Linear gradient definition. colors and positions are passed to LinearGradient as they are,
     * so a null positions array spreads the colors evenly. editable[i] being true makes color i
     * take the paint's RGB. A missing or shorter editable array leaves the remaining colors fixed.
     */
    public static class Gradient implements Parcelable {
        public final boolean horizontal;
        public final boolean[] editable;
        public final int[] colors;
        public final float[] positions;

        /**
         * horizontal is stored as 1 or 0. The array helpers restore a null array as null, so a
         * null positions or editable array round-trips.
         */
        public Gradient(Parcel in) {
            horizontal = in.readInt() == 1;
            colors = in.createIntArray();
            positions = in.createFloatArray();
            editable = in.createBooleanArray();
        }

        /**
         * if position null, then work as simple gradient
         */
        public Gradient(boolean horizontal, int[] colors, float[] positions, boolean[] editable) {
            this.horizontal = horizontal;
            this.colors = colors;
            this.positions = positions;
            this.editable = editable;
        }

        public static final Creator<Gradient> CREATOR = new Creator<Gradient>() {
            @Override
            public Gradient createFromParcel(Parcel in) {
                return new Gradient(in);
            }

            @Override
            public Gradient[] newArray(int size) {
                return new Gradient[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(horizontal ? 1 : 0);
            parcel.writeIntArray(colors);
            parcel.writeFloatArray(positions);
            parcel.writeBooleanArray(editable);
        }

        /**
         * Compares arrays by content, so two separately built but identical gradients are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Gradient)) {
                return false;
            }
            Gradient other = (Gradient) o;
            return horizontal == other.horizontal && Arrays.equals(editable, other.editable)
                    && Arrays.equals(colors, other.colors) && Arrays.equals(positions, other.positions);
        }

        /**
         * Uses the same fields and content hashing as equals, so equal gradients hash alike.
         */
        @Override
        public int hashCode() {
            int result = horizontal ? 1 : 0;
            result = 31 * result + Arrays.hashCode(editable);
            result = 31 * result + Arrays.hashCode(colors);
            result = 31 * result + Arrays.hashCode(positions);
            return result;
        }
    }

    /**
     * Id that getDefaultTextStyle and the fallback lookups use. It starts at 1, which the table
     * registers, and setDefaultTextStyle only ever assigns registered ids.
     */
    private static int lastDefaultTextStyleId = 1;
    /**
     * Registry keyed by mId. It is filled only in the static block and has no removal path in this
     * class.
     */
    private static final SparseArray<TextStyle> list = new SparseArray<>(45);

    static {
        // Built-in styles. Each subclass takes its arguments in a different order, so check the
        // constructor before editing an entry. Every id here is distinct; a repeated id would make
        // put replace the earlier style. Entry 35 places stops at .6 and .6001, giving a hard edge
        // between two colors instead of a blend. Entry 18's text color has the low 24 bits that
        // isDrawPalette tests for.
        final TextStyle[] stylesTable = {
                new Original(1, "Caviar Dreams", Color.WHITE),
                new Background(2, 0x66000000, "Dalle", 0xFFECD4BC),
                new Shadow(3, ZERO_RADIUS, 18, 0, 0x4CFFFFFF, "BebasNeueBook", Color.WHITE, FLAG_SHADOW_COLOR_FROM_PAINT | COLOR_FLAG_TEXT),
                new Shadow(4, ZERO_RADIUS, -8, 4, 0x66000000, "London", Color.WHITE),
                new Outline(5, 0xFFD8A372, 2, "Grand Hotel", 0xFF6B42AA),
                new Background(6, 0x6664CDC8, "frenchy", Color.WHITE),
                new Shadow(7, 2, 0, 6, 0x66000000, "Vast Shadow", 0xFFCC1D16),
                new Background(8, 0x66FFFFFF, "HVD Bodedo", Color.BLACK),
                new ShadowOutline(9, Color.BLACK, 2, Color.BLACK, ZERO_RADIUS, 8, 8, "Lobster", 0xFFE7558C),
                new Shadow(10, ZERO_RADIUS, 7, 9, 0xB2485D64, "AA Haymaker", 0xFF9EB9B2),
                new Shadow(11, ZERO_RADIUS, 4, 0, 0xBFFFFFFF, "Snell Roundhand", Color.BLACK),
                new ShadowOutline(12, 0xFFF93958, 1, 0xB2F93958, 6, 0, 0, "Veronica script One", Color.TRANSPARENT,
                        FLAG_OUT_COLOR_FROM_PAINT | FLAG_SHADOW_COLOR_FROM_PAINT | FLAG_DRAW_FORCE_STROKE | COLOR_FLAG_OUT),
                new ShadowOutline(13, 0xFF4B2A1A, 1.5f, 0xFF2B1417, ZERO_RADIUS, 0, 0, "Margot", 0x334B2A1A,
                        FLAG_TEXT_COLOR_FROM_PAINT | FLAG_OUT_COLOR_FROM_PAINT | FLAG_DRAW_FORCE_STROKE | COLOR_FLAG_OUT),
                new Original(14, "Carolina", 0xB2FFFFFF,
                        COLOR_FLAG_TEXT,
                        new Gradient(true,
                                new int[]{0xB2FFFFFF, 0xB2FFFFFF, 0x00FFFFFF},
                                new float[]{0, 0.7f, 1},
                                new boolean[]{true, true, false})),
                new Shadow(15, ZERO_RADIUS, 9, 0, 0x7F1B9C85, "Brusher", 0x99CC1D16),
                new Shadow(16, 6, 0, 0, 0xFFAC3032, "KB ChopinScript", 0xFFFAC35C),
                new Outline(17, Color.WHITE, 2, "Sprite Graffiti", Color.BLACK),
                new Original(18, "MPF Kidnapped", 0xFF012345),
                new Background(19, 0xE5CC1D16, "Stereovolna", Color.WHITE),
                new ShadowOutline(20, Color.BLACK, 0.5f, 0xFF1B9C85, ZERO_RADIUS, -6, 3, "Xiomara", 0xFF033564),
                new Shadow(21, 4, 0, 0, 0xBF000000, "Bradobrei", 0xFF1B9C85),
                new ShadowOutline(22, Color.BLACK, 1.5f, 0xFFAC3032, 0, 6, 0, "Foo", 0xFFFAC35C,
                        FLAG_DRAW_OUTLINE_ON_OFFSET | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT),
                new Outline(23, Color.BLACK, 2, "Certa Sans", Color.TRANSPARENT, FLAG_DRAW_OUTLINE_ONLY | COLOR_FLAG_OUT, null),
                new Background(24, 0xFFAAD47B, 4, "Open Sans", 0xFFAAD47B,
                        FLAG_OUT_COLOR_FROM_PAINT | COLOR_FLAG_TEXT),
                new ShadowOutline(25, 0xFFAC3032, 3, 0xC5F93958, ZERO_RADIUS, 6, 9, "RumRaisin-Regular", 0xFFFBEABA),
                new Original(26, "Soul Mission Pro", Color.WHITE, FLAG_UNDERLINED | COLOR_FLAG_TEXT, null),
                new ShadowOutline(27, 0xFF2B1417, 1.5f, 0xFF2B1417, ZERO_RADIUS, 6, 8, "Adigiana 2", 0xFFFBB9A3),
                new Shadow(28, ZERO_RADIUS, -12, 0, 0x7FF28B08, "Cinzel Decorative", 0xB2AAD47B),
                new ShadowOutline(29, 0xFFE09AC9, 2, 0xFF9B4885, 0, 2, 2, "TeddyBear", Color.WHITE, FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT),
                new Shadow(30, 0, 9, 0, 0x991A2CFF, "Atlantis the lost City", 0x991FFFFF),
                new ShadowOutline(31, Color.BLACK, 1.5f, 0xFFFEE404, 0, 6, 0, "Happy", Color.TRANSPARENT,
                        FLAG_SHADOW_COLOR_FROM_PAINT | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_IN),
                new ShadowOutline(32, 0xFF6B2B05, 0.5f, 0xFFED46FC, 0, -6, 0, "Magnolia Sky", 0xFF1FFFFF,
                        FLAG_DRAW_OUTLINE_ON_OFFSET | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT),
                new ShadowOutline(33, 0xFFD800FF, 1, 0xFFC405FB, 12, 0, 0, "Linoleo Script", Color.WHITE),
                new ShadowOutline(34, 0xFFCC1D16, 0.5f, 0xFFCC1D16, 6, 0, 0, "Clip", Color.WHITE, COLOR_FLAG_TEXT,
                        new Back(Back.DEFAULT_PADDING, Color.WHITE, 4, 6)),
                new Original(35, "Decoder", 0xFFCC1D16, COLOR_FLAG_TEXT,
                        new Gradient(false,
                                new int[]{0xFFCC1D16, 0xFFCC1D16, 0xFFF28B08, 0xFFF28B08},
                                new float[]{0, .6f, .6001f, 1},
                                new boolean[]{true, true, false, false})),
                new Outline(36, 0xFF1FFFFF, 0.7f, "Vast Shadow", 0xFF1FFFFF, FLAG_DRAW_OUTLINE_ONLY | COLOR_FLAG_OUT,
                        new Gradient(false, new int[]{0xFF1FFFFF, 0xFFFEE404}, null, new boolean[]{true, false})),
                new ShadowOutline(37, 0xFFFEE404, 0.7f, 0xFFF93958, 0, -12, 0, "Channel Slanted 1", 0x00FEE404,
                        FLAG_TEXT_COLOR_FROM_PAINT | FLAG_OUT_COLOR_FROM_PAINT | FLAG_DRAW_FORCE_STROKE | COLOR_FLAG_OUT),
                new Shadow(38, ZERO_RADIUS, 12, 0, 0xFFCC1D16, "Lovely Home", Color.WHITE),
                new Outline(39, Color.BLACK, 1.5f, "JMH CRYPT", 0xFFFEE404, COLOR_FLAG_TEXT,
                        new Gradient(false, new int[]{0xFF1FFFFF, 0xFFFEE404, 0xFFE804FC}, null, new boolean[]{false, true, false})),
                new ShadowOutline(40, 0xFF8B4A55, 2.5f, 0x4C8B4A55, 7, 4, 4, "Gogono Cocoa Mochi", 0x00FFFFFF,
                        FLAG_OUT_COLOR_FROM_PAINT | FLAG_SHADOW_COLOR_FROM_PAINT | FLAG_DRAW_XFERMODE | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_OUT),
                new ShadowOutline(41, 0xFF4B2A1A, 1.5f, 0xFF3E74C2, ZERO_RADIUS, 4, 5, "Mushy Love", 0xFFF28B08,
                        FLAG_DRAW_OUTLINE_ON_OFFSET | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT),
                new KbdLayout15Style(1001, Color.WHITE, 20, 0xFF424242, 1, 0, 0, "Roboto-Black", Color.BLACK, FLAG_DRAW_FORCE_STROKE),
                new Outline(1002, Color.BLACK, 0.8f, "Inkfree", Color.TRANSPARENT, FLAG_DRAW_OUTLINE_ONLY | COLOR_FLAG_OUT, null),
                new Background(1003, 0xFF111111, 0, "PFDinCondensedMedium", Color.WHITE, FLAG_BACKGROUND_SEPARATE),
                new Outline(1004, Color.WHITE, 8, "Lunchbox", Color.BLACK),
        };
        for (TextStyle textStyle : stylesTable) {
            list.put(textStyle.mId, textStyle);
        }
    }

    /**
     * Static scale shared by all preview calls. It is written only inside drawPreview's class
     * lock.
     */
    private static final PointF drawPreviewDisplayPixelSize = new PointF();

    /**
     * Colors cycled per character in preview mode when isDrawPalette matches the paint.
     */
    public static final int[] palettePreviewColors = new int[]{0xFFF28B08, 0xFFCC1D16, 0xFF00B0AB};

    /**
     * Ignores alpha and compares only the RGB bits with a fixed value, so 0xFF012345 and
     * 0x80012345 both return true.
     */
    public static boolean isDrawPalette(TextPaint textPaint) {
        return (textPaint.getColor() & 0x00FFFFFF) == 0x00012345;
    }

    public static float scaleValue(float value, PointF scale) {
        return scaleValue(value, scale, null, null);
    }

    /**
     * Returns value unchanged when scale is null or either component is zero. Otherwise value is
     * multiplied by (1.5 on screens over 6.5 inches, else 1) divided by (max scale times
     * widthFactor). When a paint with positive text size and a drawer are given, it is also
     * multiplied by textSize times max scale times 3, doubled for PreviewDrawer and clamped to
     * [.05, 1]. Example with widthFactor 1 on a small screen and scale (2, 1): 10 becomes 5. With
     * text size 0.1 under MainDrawer, 0.1 times 2 times 3 gives .6, so 10 becomes 3.
     */
    public static float scaleValue(float value, PointF scale, TextPaint textPaint, Drawer drawer) {
        if (scale != null && scale.x != 0f && scale.y != 0f) {
            float scaleFactor = (DisplayDimension.screenInches > 6.5f ? 1.5f : 1f) / (Math.max(scale.x, scale.y) * DisplayDimension.widthFactor);
            if (textPaint != null && drawer != null && textPaint.getTextSize() > 0) {
                float more = drawer instanceof PreviewDrawer ? 2f : 1f;
                scaleFactor *= Math.max(.05f, Math.min(1f, textPaint.getTextSize() * Math.max(scale.x, scale.y) * 3f * more));
            }
            value *= scaleFactor;
        }
        return value;
    }

    /**
     * Clamps a blur radius to [1, 25]. For example, .3 becomes 1 and 40 becomes 25, so no shadow
     * passed through here has a radius of zero.
     */
    public static float limitRadius(float radius) {
        return Math.max(1, Math.min(25, radius));
    }

    /**
     * Applies STROKE_JOIN, which is BEVEL on legacy phones despite the method name.
     */
    private static void setStrokeJoinRound(TextPaint textPaint) {
        textPaint.setStrokeJoin(STROKE_JOIN);
    }

    /**
     * Rotates the point in place about the origin, the same way Matrix.setRotate turns the canvas.
     * This keeps shadow and band offsets aligned with rotated text. For example, (10, 0) rotated
     * by 90 becomes about (0, 10). Zero degrees or a zero vector return early with the point
     * untouched.
     */
    private static void rotate(PointF pointF, int degree) {
        if (degree == 0 || (pointF.x == 0 && pointF.y == 0)) return;
        float x = pointF.x;
        float y = pointF.y;
        double degreeRad = Math.toRadians(degree);
        pointF.x = (float) (x * Math.cos(degreeRad) - y * Math.sin(degreeRad));
        pointF.y = (float) (x * Math.sin(degreeRad) + y * Math.cos(degreeRad));
    }

    /**
     * Ignores ids that are not registered and keeps the previous default.
     */
    public static void setDefaultTextStyle(int id) {
        lastDefaultTextStyleId = list.indexOfKey(id) < 0 ? lastDefaultTextStyleId : id;
    }

    /**
     * Never null, because lastDefaultTextStyleId always refers to a registered style.
     */
    public static TextStyle getDefaultTextStyle() {
        return list.get(lastDefaultTextStyleId);
    }

    /**
     * Returns 1 for a null style.
     */
    public static int getId(TextStyle ts) {
        return ts != null ? ts.mId : 1;
    }

    /**
     * Falls back to the current default style for unknown ids.
     */
    public static TextStyle getTextStyleById(int id) {
        return list.get(id, list.get(lastDefaultTextStyleId));
    }

    public static boolean hasTextStyle(int id) {
        return list.get(id) != null;
    }

    /**
     * Keeps color's RGB and sets its alpha to the lower of the paint's alpha and color's alpha.
     * For example, a paint with alpha 0x80 and color 0xFFCC1D16 give 0x80CC1D16. This lets a
     * translucent paint fade every layer drawn from it.
     */
    public static int getOpacityColorByPaint(TextPaint paint, int color) {
        return color & ((0x00FFFFFF | (int) (Math.min(paint.getColor() >>> 24, color >>> 24) << 24)));
    }

    /**
     * Takes the paint's RGB. bgColor contributes only its alpha, and the lower of the two alphas
     * is used. For example, paint 0xFF112233 with bgColor 0x66000000 gives 0x66112233.
     */
    public static int getPaintColor(TextPaint paint, int bgColor) {
        return (paint.getColor() | 0xFF000000) & (0x00FFFFFF | (int) (Math.min(paint.getColor() >>> 24, bgColor >>> 24) << 24));
    }

    public static void adoptFontToPreview(TextView tv, TextStyle textStyle) {
        adoptFontToPreview(tv, textStyle.mTextFont);
    }

    /**
     * textFont must not be null, because a switch on a null String throws NullPointerException.
     * Most families get 26, a few get sizes between 13 and 40, and the unit passed is DIP.
     */
    public static void adoptFontToPreview(TextView tv, String textFont) {
        int sp = 26;
        switch (textFont) {
            case "Linoleo Script":
                sp = 40;
                break;
            case "Decoder":
                sp = 30;
                break;
            case "Xiomara":
            case "Happy":
            case "Gogono Cocoa Mochi":
                sp = 23;
                break;
            case "TeddyBear":
            case "JMH CRYPT":
                sp = 21;
                break;
            case "Magnolia Sky":
                sp = 15;
                break;
            case "Channel Slanted 1":
                sp = 13;
                break;
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    }


    /**
     * Delegates with null options.
     */
    public TextStyle(int id, int inColor, int outColor,
                     float shadowRadius, float shadowDx, float shadowDy, float outlineRadius, String textFont, int textColor, int flag,
                     Gradient gradient, Back back) {
        this(id, inColor, outColor, shadowRadius, shadowDx, shadowDy, outlineRadius, textFont, textColor, flag, gradient, back, null);
    }

    /**
     * Only a Back seeds the correction bounds here: padding outward on every side. Other styles
     * start from zero before their subclass constructors add to them.
     */
    public TextStyle(int id, int inColor, int outColor,
                     float shadowRadius, float shadowDx, float shadowDy, float outlineRadius, String textFont, int textColor, int flag,
                     Gradient gradient, Back back, Bundle options) {
        mId = id;
        mInColor = inColor;
        mOutColor = outColor;
        mShadowRadius = shadowRadius;
        mShadowDx = shadowDx;
        mShadowDy = shadowDy;
        mOutlineRadius = outlineRadius;
        mTextFont = textFont;
        mTextColor = textColor;
        mFlag = flag;
        mGradient = gradient;
        mBack = back;
        mOptions = options;

        if (mBack != null) {
            correctionLeft = -mBack.padding;
            correctionTop = -mBack.padding;
            correctionRight = mBack.padding;
            correctionBottom = mBack.padding;
        }
    }

    /**
     * Copies parameters and correction bounds. The new instance shares the same Gradient, Back and
     * Bundle objects but gets its own scratch objects and drawers.
     */
    public TextStyle(TextStyle textStyle) {
        mId = textStyle.mId;
        mInColor = textStyle.mInColor;
        mOutColor = textStyle.mOutColor;
        mShadowRadius = textStyle.mShadowRadius;
        mShadowDx = textStyle.mShadowDx;
        mShadowDy = textStyle.mShadowDy;
        mOutlineRadius = textStyle.mOutlineRadius;
        mTextFont = textStyle.mTextFont;
        mTextColor = textStyle.mTextColor;
        mFlag = textStyle.mFlag;
        mGradient = textStyle.mGradient;
        mBack = textStyle.mBack;
        mOptions = textStyle.mOptions;
        correctionLeft = textStyle.correctionLeft;
        correctionTop = textStyle.correctionTop;
        correctionRight = textStyle.correctionRight;
        correctionBottom = textStyle.correctionBottom;
    }

    /**
     * True only when every bit of flag is set. For example, hasFlag(COLOR_FLAG_TEXT |
     * COLOR_FLAG_IN) needs both bits.
     */
    public boolean hasFlag(int flag) {
        return (mFlag & flag) == flag;
    }

    /**
     * Number of step values draw handles. Only KbdLayout15Style returns more than one, and the
     * base draw ignores step.
     */
    public int getDrawTextStepsCount() {
        return 1;
    }

    /**
     * Single pass with the gradient paint if drawBackground built a shader, otherwise with the
     * caller's paint. release then drops the drawer's references.
     */
    public void draw(Canvas canvas, Drawer drawer, TextPaint reusablePaint, PointF scale, int angleText, int step) {
        drawer.draw(getGradient(reusablePaint));
        drawer.release();
    }

    public void drawBackground(Canvas canvas, RectF textBounds, float angleText, TextPaint reusablePaint, PointF scale) {
        drawBackground(canvas, textBounds, angleText, reusablePaint, scale, mainDrawer);
    }

    /**
     * Two independent parts. The first paints a Back box if one is set. The second rebuilds the
     * gradient shader if mGradient is set, which is how this method feeds later draw calls.
     * Background overrides this method completely, so neither part runs for that subclass.
     */
    public void drawBackground(Canvas canvas, RectF textBounds, float angleText, TextPaint reusablePaint, PointF scale, Drawer drawer) {
        if (mBack != null) {
            backgroundPaint.setFlags(reusablePaint.getFlags());
            // With no Back stroke both passes below fill the box; with a stroke both outline it.
            backgroundPaint.setStyle(mBack.stroke > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            final float scaledStrokeValue = scaleValue(mBack.stroke, scale);
            // The first pass is wider by the outline radius, so a band of the in color shows
            // outside the narrower second pass.
            final float scaledOutlineRadiusValue = scaledStrokeValue + scaleValue(mOutlineRadius, scale);
            backgroundPaint.setStrokeWidth(scaledOutlineRadiusValue);
            final int textPaintColor = getOpacityColorByPaint(reusablePaint, getPaintColor(reusablePaint, mTextColor));
            final int shadowPaintColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(reusablePaint, mInColor)
                    : getOpacityColorByPaint(reusablePaint, mInColor);
            backgroundPaint.setColor(shadowPaintColor);
            reusedRectF.set(textBounds);
            // Growing the box by padding minus the outline radius keeps the overall reach near
            // padding once the wider stroke is added. inset with a negative value enlarges the
            // rectangle.
            final float padding = scaleValue(mBack.padding - mOutlineRadius, scale);
            reusedRectF.inset(-padding, -padding);
            // Only ShadowOutline boxes cast a shadow. The blur uses half the shadow radius, and
            // the offsets are scaled with the text-size factor.
            if (this instanceof ShadowOutline) {
                final int shadowColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(reusablePaint, mInColor)
                        : getOpacityColorByPaint(reusablePaint, mInColor);
                backgroundPaint.setShadowLayer(limitRadius(scaleValue(mShadowRadius / 2, scale)),
                        scaleValue(mShadowDx, scale, reusablePaint, drawer),
                        scaleValue(mShadowDy, scale, reusablePaint, drawer),
                        shadowColor);
            }
            final float scaledRadiusValue = scaleValue(mBack.radius, scale);
            // Angles within ZERO_RADIUS of zero skip the canvas save and rotate.
            boolean hasRotation = Math.abs(angleText) > ZERO_RADIUS;
            int saveCount = -1;
            if (hasRotation) {
                saveCount = canvas.save();
                Matrix matrix = reusedMatrix;
                // Rotates about the padded box's center so the box turns with the text.
                matrix.setRotate(angleText, reusedRectF.centerX(), reusedRectF.centerY());
                canvas.concat(matrix);
            }
            canvas.drawRoundRect(reusedRectF, scaledRadiusValue, scaledRadiusValue, backgroundPaint);
            // The shadow must be cleared before the second pass so only the outer pass casts it.
            // reusedPaint is aliased elsewhere, so the layer would otherwise also persist into
            // later uses.
            backgroundPaint.clearShadowLayer();
            backgroundPaint.setStrokeWidth(scaledStrokeValue);
            backgroundPaint.setColor(textPaintColor);
            canvas.drawRoundRect(reusedRectF, scaledRadiusValue, scaledRadiusValue, backgroundPaint);
            // Restores only when a save actually happened and its count is still within the canvas
            // stack.
            if (hasRotation && (saveCount >= 1) && (saveCount <= canvas.getSaveCount())) {
                canvas.restoreToCount(saveCount);
            }
        }

        if (mGradient != null) {
            reusedRectF.set(textBounds);
            // On API 26 and 27 with MainDrawer, the rectangle runs vertically from the font's
            // ascent to its descent, measured from x 0 to the bounds' right edge.
            if (IS_OREO && drawer instanceof MainDrawer) {
                reusablePaint.getFontMetrics(reusedFontMetrics);
                reusedRectF.set(0, reusedFontMetrics.ascent, textBounds.right, reusedFontMetrics.descent);
            }
            // A horizontal gradient runs left to right through the vertical center, and a vertical
            // one runs top to bottom through the horizontal center. For example, bounds (0, 0,
            // 100, 40) horizontal go from (0, 20) to (100, 20).
            float startX = mGradient.horizontal ? reusedRectF.left : reusedRectF.centerX();
            float startY = mGradient.horizontal ? reusedRectF.centerY() : reusedRectF.top;
            float endX = mGradient.horizontal ? reusedRectF.right : reusedRectF.centerX();
            float endY = mGradient.horizontal ? reusedRectF.centerY() : reusedRectF.bottom;
            // Rotates the endpoints about the rectangle's center. With the example above at 90
            // degrees, the ends become (50, -30) and (50, 70).
            if (angleText != 0 && !IS_OREO) {
                Matrix matrix = reusedMatrix;
                matrix.setRotate(angleText, reusedRectF.centerX(), reusedRectF.centerY());
                float[] pointArray = new float[]{startX, startY, endX, endY};
                matrix.mapPoints(pointArray);
                startX = pointArray[0];
                startY = pointArray[1];
                endX = pointArray[2];
                endY = pointArray[3];
            }
            // In palette mode no stop takes the paint color, so every stop keeps its own RGB.
            boolean drawPalette = isDrawPalette(reusablePaint);
            int[] colors = new int[mGradient.colors.length];
            for (int i = 0; i < colors.length; i++) {
                // Editable stops take the paint's RGB. All stops get their alpha capped by the
                // paint's alpha.
                boolean isPaintColored = !drawPalette && mGradient.editable != null && mGradient.editable.length > i && mGradient.editable[i];
                int textStyleColor = mGradient.colors[i];
                colors[i] = isPaintColored ? getPaintColor(reusablePaint, textStyleColor)
                        : getOpacityColorByPaint(reusablePaint, textStyleColor);
            }
            // CLAMP extends the end colors beyond the endpoints.
            linearGradient = new LinearGradient(
                    startX,
                    startY,
                    endX,
                    endY,
                    colors,
                    mGradient.positions,
                    Shader.TileMode.CLAMP);
        }
    }

    /**
     * Only KbdLayout15Style returns true.
     */
    public boolean forceDrawFromBitmap() {
        return false;
    }

    /**
     * Priority is text color, then in color, then out color. Style 31, for example, carries
     * COLOR_FLAG_IN and reports its in color.
     */
    public int getAdjustableColor() {
        return hasFlag(COLOR_FLAG_TEXT) ? mTextColor : hasFlag(COLOR_FLAG_IN) ? mInColor : mOutColor;
    }

    public float getLineSpacingMultiplier() {
        return 1f;
    }

    /**
     * Returns the caller's paint unchanged unless both a gradient definition and a built shader
     * exist. Otherwise it returns the single cached copy with the shader attached, and the next
     * call overwrites that copy.
     */
    public TextPaint getGradient(TextPaint paint) {
        if (mGradient != null && linearGradient != null) {
            if (linearGradientPaint == null) {
                linearGradientPaint = new TextPaint(paint);
            } else {
                linearGradientPaint.set(paint);
            }
            linearGradientPaint.setShader(linearGradient);
            paint = linearGradientPaint;
        }
        return paint;
    }

    /**
     * Draws at angle 0 using a scale of 2 divided by the display width and height factors. It
     * clears any xfermode left on the paint first. drawBackground runs before draw so that the
     * gradient shader exists for these bounds.
     */
    public void drawPreview(Context context, Canvas canvas, String text, RectF textBounds, TextPaint reusablePaint) {
        synchronized (TextStyle.class) {
            reusablePaint.setXfermode(null);
            drawPreviewDisplayPixelSize.x = 2f / DisplayDimension.widthFactor;
            drawPreviewDisplayPixelSize.y = 2f / DisplayDimension.heightFactor;
            drawBackground(canvas, textBounds, 0, reusablePaint, drawPreviewDisplayPixelSize, previewDrawer);
            previewDrawer.setFields(canvas, text, textBounds);
            draw(canvas, previewDrawer, reusablePaint, drawPreviewDisplayPixelSize, 0, 0);
            if (hasFlag(FLAG_UNDERLINED)) {
                // The preview underline is always the four-symbol string, drawn in the same
                // rectangle as the text.
                previewDrawer.setFields(canvas, UNDERLINE_PREVIEW, textBounds);
                draw(canvas, previewDrawer, reusablePaint, drawPreviewDisplayPixelSize, 0, 0);
            }
        }
    }

    /**
     * Draws one step of one text path. drawBackground is not called here, so a gradient reflects
     * whatever shader the last drawBackground call built. The layer, band and underline stages run
     * in a fixed order inside one class lock.
     */
    public void drawTextOnPath(Canvas canvas, String text, Path textPath, float shiftX, float shiftY,
                               TextPaint reusablePaint, PointF scale, String fontFamily, int angleText, int angleStep) {
        synchronized (TextStyle.class) {
            boolean hasFlagDrawXfermode = hasFlag(FLAG_DRAW_XFERMODE);
            // SRC_OUT keeps source pixels only where the layer is still empty, so inside the layer
            // each later pass shows only where earlier passes left nothing.
            reusablePaint.setXfermode(hasFlagDrawXfermode ? new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT) : null);

            if (hasFlagDrawXfermode) {
                textPath.computeBounds(reusedRectF, true);
                reusablePaint.getFontMetrics(reusedFontMetrics);
                // Grows the path bounds by the font metrics. ascent and top are negative, so left
                // and top move out, while descent and bottom move right and down. The layer then
                // covers glyphs that stick out of the path itself.
                reusedRectF.left += reusedFontMetrics.ascent;
                reusedRectF.right += reusedFontMetrics.descent;
                reusedRectF.top += reusedFontMetrics.top;
                reusedRectF.bottom += reusedFontMetrics.bottom;
                canvas.saveLayerAlpha(reusedRectF, 255, Canvas.ALL_SAVE_FLAG);
            }

            // Draws the path itself as a stroke one text-size wide, which gives a solid band
            // behind the text. The offset of half of ascent plus descent is usually negative, so
            // it moves the band up over the glyph middle, rotated with the text.
            if (hasFlag(FLAG_BACKGROUND_SEPARATE)) {
                reusablePaint.getFontMetrics(reusedFontMetrics);
                float offset = (reusedFontMetrics.ascent + reusedFontMetrics.descent) / 2;
                reusedPointF.set(0, offset);
                rotate(reusedPointF, angleText);
                canvas.save();
                canvas.translate(reusedPointF.x, reusedPointF.y);
                reusedPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
                reusedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                reusedPaint.setStrokeWidth(reusablePaint.getTextSize());

                // Band color is the paint's RGB capped by mOutColor's alpha when
                // FLAG_OUT_COLOR_FROM_PAINT is set. Otherwise it is mOutColor with its alpha
                // capped by the paint.
                int color = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(reusablePaint, mOutColor)
                        : getOpacityColorByPaint(reusablePaint, mOutColor);
                reusedPaint.setColor(color);
                canvas.drawPath(textPath, reusedPaint);
                canvas.restore();
            }
            mainDrawer.setFields(canvas, text, textPath, shiftX, shiftY);
            draw(canvas, mainDrawer, reusablePaint, scale, angleText, angleStep);

            // Skipped for one specific font family.
            if (hasFlag(FLAG_UNDERLINED) && !TextUtils.equals(fontFamily, "MPF Kidnapped")) {
                // Symbol count is the text width divided by the width of one underscore, rounded
                // and capped at 100. For example, 230 px of text with 10 px underscores gives 23.
                text = UNDERLINE.substring(0, Math.min(100, Math.round(reusablePaint.measureText(text) / reusablePaint.measureText(UNDERLINE_SYMBOL))));
                // Vertical offset for the underline derived from the text size and shiftY.
                float underlineY = StringUtils.map(200f, reusablePaint.getTextSize(), 30f, shiftY);
                mainDrawer.setFields(canvas, text, textPath, shiftX, underlineY);
                draw(canvas, mainDrawer, reusablePaint, scale, angleText, angleStep);
            }
            // Closes the layer opened above, compositing it onto the canvas.
            if (hasFlagDrawXfermode)
                canvas.restore();
        }
    }

    /**
     * Requires the exact same runtime class. Compares all style parameters except mBack, mOptions
     * and the correction bounds. Float.compare treats NaN as equal to NaN and 0.0 as different
     * from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextStyle)) {
            return false;
        }
        if (o.getClass() != getClass()) {
            return false;
        }
        TextStyle other = (TextStyle) o;
        if (mId != other.mId) {
            return false;
        }
        if (mInColor != other.mInColor) {
            return false;
        }
        if (mOutColor != other.mOutColor) {
            return false;
        }
        if (!TextUtils.equals(mTextFont, other.mTextFont)) {
            return false;
        }
        if (mTextColor != other.mTextColor) {
            return false;
        }
        if (mFlag != other.mFlag) {
            return false;
        }
        if (mGradient != null ? !mGradient.equals(other.mGradient) : other.mGradient != null) {
            return false;
        }
        if (Float.compare(other.mShadowRadius, mShadowRadius) != 0) {
            return false;
        }
        if (Float.compare(other.mShadowDx, mShadowDx) != 0) {
            return false;
        }
        if (Float.compare(other.mShadowDy, mShadowDy) != 0) {
            return false;
        }
        return Float.compare(other.mOutlineRadius, mOutlineRadius) == 0;
    }

    /**
     * Folds in the same fields as equals. Zero floats contribute 0, and -0.0 also passes that
     * test, which stays consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = mGradient != null ? mGradient.hashCode() : 0;
        result = 31 * result + mId;
        result = 31 * result + mInColor;
        result = 31 * result + mOutColor;
        result = StringUtils.combineHash(mTextFont, 31 * result, 31) + mTextColor;
        result = 31 * result + mFlag;
        result = 31 * result + (mShadowRadius != 0f ? Float.floatToIntBits(mShadowRadius) : 0);
        result = 31 * result + (mShadowDx != 0f ? Float.floatToIntBits(mShadowDx) : 0);
        result = 31 * result + (mShadowDy != 0f ? Float.floatToIntBits(mShadowDy) : 0);
        result = 31 * result + (mOutlineRadius != 0f ? Float.floatToIntBits(mOutlineRadius) : 0);
        return result;
    }

    /**
     * fontChanged must be computed before setFont, because it compares against the font currently
     * held.
     */
    public void stylize(TextStickerDrawable stickerDrawable) {
        String fontFamily = mTextFont;
        stickerDrawable.fontChanged = !TextUtils.equals(stickerDrawable.currentFont, fontFamily);
        stickerDrawable.setFont(fontFamily);
        stickerDrawable.setTextColor(getAdjustableColor());
    }

    /**
     * Sets the adjustable color on both the view and its paint.
     */
    public void stylize(TextView target) {
        Typeface typeface = AssetTypefaceManager.loadTypeface(target.getContext(), mTextFont);
        target.setTypeface(typeface);
        target.setTextColor(getAdjustableColor());
        target.getPaint().setColor(getAdjustableColor());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no subclass marker, so a reader must use the CREATOR of the matching subclass. Field
     * order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeInt(mInColor);
        parcel.writeInt(mOutColor);
        parcel.writeFloat(mShadowRadius);
        parcel.writeFloat(mShadowDx);
        parcel.writeFloat(mShadowDy);
        parcel.writeFloat(mOutlineRadius);
        parcel.writeString(mTextFont);
        parcel.writeInt(mTextColor);
        parcel.writeInt(mFlag);
        // A null Gradient or Back is written as null and read back as null.
        parcel.writeParcelable(mGradient, i);
        parcel.writeParcelable(mBack, i);
        parcel.writeBundle(mOptions);
        parcel.writeFloat(correctionLeft);
        parcel.writeFloat(correctionTop);
        parcel.writeFloat(correctionRight);
        parcel.writeFloat(correctionBottom);
    }


    /**
     * Reads fields in writeToParcel's order, including the correction bounds, so the parcel
     * restores them without recomputing.
     */
    public TextStyle(Parcel in) {
        mId = in.readInt();
        mInColor = in.readInt();
        mOutColor = in.readInt();
        mShadowRadius = in.readFloat();
        mShadowDx = in.readFloat();
        mShadowDy = in.readFloat();
        mOutlineRadius = in.readFloat();
        mTextFont = in.readString();
        mTextColor = in.readInt();
        mFlag = in.readInt();
        mGradient = in.readParcelable(Gradient.class.getClassLoader());
        mBack = in.readParcelable(Back.class.getClassLoader());
        mOptions = in.readBundle(Bundle.class.getClassLoader());
        correctionLeft = in.readFloat();
        correctionTop = in.readFloat();
        correctionRight = in.readFloat();
        correctionBottom = in.readFloat();
    }

    /**
     * Disabled for the style with id 40.
     */
    public boolean isPaletteColorEnabled() {
        // Any style with a gradient is excluded as well.
        return mGradient == null && mId != 40;
    }

    /**
     * A style may call draw several times per pass, once per layer. release is called after the
     * last layer to drop the text, target and canvas references.
     */
    public interface Drawer {
        void draw(TextPaint textPaint);

        void release();
    }

    /**
     * Draws the whole string with its baseline on rect.bottom, starting at rect.left. It is an
     * inner class because it runs per style instance.
     */
    public class PreviewDrawer implements Drawer {
        private String text;
        private RectF rectF;
        private float[] mTextWidths;
        private Canvas canvas;

        private PreviewDrawer() {

        }

        /**
         * Must be called before each draw sequence, because release clears these fields.
         */
        private void setFields(Canvas canvas, String text, RectF rectF) {
            this.canvas = canvas;
            this.text = text;
            this.rectF = rectF;
        }

        @Override
        public void draw(TextPaint paint) {
            // In palette mode each character is drawn separately in the next palette color. Its x
            // position is the sum of the widths of the characters before it. With three colors,
            // "abcd" gets colors 0, 1, 2, 0.
            if (TextStyle.isDrawPalette(paint)) {
                // The cached array is reallocated only when it is too short for the text.
                if (mTextWidths == null || mTextWidths.length < text.length()) {
                    mTextWidths = new float[text.length()];
                }
                paint.getTextWidths(text, mTextWidths);
                int color = paint.getColor();
                float dx = 0;
                int colorIndex = 0;
                for (int i = 0; i < text.length(); i++) {
                    dx += i == 0 ? 0 : mTextWidths[i - 1];
                    paint.setColor(palettePreviewColors[colorIndex++ % palettePreviewColors.length]);
                    canvas.drawText(text.substring(i, i + 1),
                            rectF.left + dx,
                            rectF.bottom,
                            paint);
                }
                // Restores the caller's color changed inside the loop.
                paint.setColor(color);
            } else
                canvas.drawText(text, rectF.left, rectF.bottom, paint);
        }

        @Override
        public void release() {
            canvas = null;
            text = null;
            rectF = null;
        }
    }

    /**
     * Draws text along the path, with hOffset along the path and vOffset perpendicular to it.
     */
    public class MainDrawer implements Drawer {
        private Canvas canvas;
        private float hOffset, vOffset;
        private String text;
        private Path path;

        private MainDrawer() {

        }

        private void setFields(Canvas canvas, String text, Path textPath, float hOffset, float vOffset) {
            this.canvas = canvas;
            this.text = text;
            this.path = textPath;
            this.hOffset = hOffset;
            this.vOffset = vOffset;
        }

        @Override
        public void draw(TextPaint paint) {
            canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
        }

        @Override
        public void release() {
            canvas = null;
            text = null;
            path = null;
        }
    }

    /**
     * Sharp-cornered rectangle behind the text with 10 dp padding, filled, or stroked when the
     * outline width is positive. With FLAG_BACKGROUND_SEPARATE, drawBackground draws nothing and
     * drawTextOnPath paints the band instead.
     */
    public static class Background extends TextStyle {
        private final float padding = UtilsCommon.intDpToPx(10);
        /**
         * Alias of reusedPaint, so it must be fully configured before each use.
         */
        private TextPaint backgroundPaint = reusedPaint;

        public Background(Parcel in) {
            super(in);
        }

        public Background(TextStyle textStyle) {
            super(textStyle);
        }

        public Background(int id, int backColor, String textFont, int textColor) {
            this(id, backColor, 0, textFont, textColor, COLOR_FLAG_TEXT);
        }

        /**
         * Style entries leave the in color and shadow at zero, store the box color in mOutColor
         * and convert the outline width to pixels. The constructor then widens the correction
         * bounds by the padding on every side.
         */
        public Background(int id, int backColor, float outlineWidth, String textFont, int textColor, int flag) {
            super(id, 0, backColor, 0, 0, 0, UtilsCommon.dpToPx(outlineWidth), textFont, textColor, flag, null, null);
            correctionLeft = correctionLeft + -padding;
            correctionTop = correctionTop + -padding;
            correctionRight = correctionRight + padding;
            correctionBottom = correctionBottom + padding;
        }


        public static final Creator<Background> CREATOR = new Creator<Background>() {
            @Override
            public Background createFromParcel(Parcel in) {
                return new Background(in);
            }

            @Override
            public Background[] newArray(int size) {
                return new Background[size];
            }
        };

        private void initBackgroundPaint(TextPaint paint, PointF scale) {
            backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            backgroundPaint.setStyle(mOutlineRadius > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            backgroundPaint.setStrokeWidth(scaleValue(mOutlineRadius, scale));
            // Takes the paint's RGB with mOutColor's alpha cap when FLAG_OUT_COLOR_FROM_PAINT is
            // set. Otherwise mOutColor is used with its alpha capped by the paint.
            int color = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(paint, mOutColor)
                    : getOpacityColorByPaint(paint, mOutColor);
            backgroundPaint.setColor(color);
        }

        @Override
        public void drawBackground(Canvas canvas, RectF textBounds, float angleText, TextPaint reusablePaint, PointF scale, Drawer drawer) {
            if (hasFlag(FLAG_BACKGROUND_SEPARATE)) return;
            initBackgroundPaint(reusablePaint, scale);
            reusedRectF.set(textBounds);
            // Padding is reduced by the outline width before scaling. For example, 30 px of
            // padding and a 12 px outline inset the bounds outward by 18 before scaleValue.
            float padding = scaleValue(this.padding - mOutlineRadius, scale);
            reusedRectF.inset(-padding, -padding);
            // An angle of exactly zero draws directly. Any other angle rotates the canvas about
            // the box center and restores it afterwards.
            if (angleText == 0) {
                canvas.drawRect(reusedRectF, backgroundPaint);
            } else {
                canvas.save();
                Matrix matrix = reusedMatrix;
                matrix.setRotate(angleText, reusedRectF.centerX(), reusedRectF.centerY());
                canvas.concat(matrix);
                canvas.drawRect(reusedRectF, backgroundPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Plain text with an optional gradient or underline. It uses no in or out colors, shadow or
     * outline.
     */
    public static class Original extends TextStyle {

        public Original(Parcel in) {
            super(in);
        }

        public Original(TextStyle textStyle) {
            super(textStyle);
        }

        public Original(int id, String textFont, int textColor) {
            this(id, textFont, textColor, COLOR_FLAG_TEXT, null);
        }

        public Original(int id, String textFont, int textColor, int flag, Gradient gradient) {
            super(id, 0, 0, 0, 0, 0, 0, textFont, textColor, flag, gradient, null);
            // Assigns 50 rather than adding, replacing the zero left by the base constructor.
            if (hasFlag(FLAG_UNDERLINED)) {
                // underline with "_" out of the bounds, so need add correction
                correctionBottom = 50;
            }
        }

        public static final Creator<Original> CREATOR = new Creator<Original>() {
            @Override
            public Original createFromParcel(Parcel in) {
                return new Original(in);
            }

            @Override
            public Original[] newArray(int size) {
                return new Original[size];
            }
        };

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF scale, int angleText, int step) {
            // Switches the caller's paint to STROKE and does not switch it back.
            if (hasFlag(FLAG_DRAW_FORCE_STROKE)) {
                paint.setStyle(Paint.Style.STROKE);
            }
            super.draw(canvas, drawer, paint, scale, angleText, step);
        }
    }

    /**
     * Stroked outline drawn under the fill. With FLAG_DRAW_OUTLINE_ONLY only the stroke is drawn.
     * The constructor widens the correction bounds by the outline width on every side.
     */
    public static class Outline extends TextStyle {

        /**
         * Alias of reusedPaint; initOutlinePaint overwrites all of its state before each use.
         */
        private TextPaint outlinePaint = reusedPaint;

        public Outline(Parcel in) {
            super(in);
        }

        public Outline(TextStyle textStyle) {
            super(textStyle);
        }

        public Outline(int id, int outlineColor, float outlineRadius, String textFont, int textColor) {
            this(id, outlineColor, outlineRadius, textFont, textColor, COLOR_FLAG_TEXT, null);
        }

        public Outline(int id, int outlineColor, float outlineRadius,
                       String textFont, int textColor, int flag, Gradient gradient) {
            super(id, 0, outlineColor, 0, 0, 0, UtilsCommon.dpToPx(outlineRadius), textFont, textColor,
                    flag, gradient, null);

            correctionLeft = correctionLeft + -mOutlineRadius;
            correctionTop = correctionTop + -mOutlineRadius;
            correctionRight = correctionRight + mOutlineRadius;
            correctionBottom = correctionBottom + mOutlineRadius;
        }

        public boolean isOutlineOnly() {
            return hasFlag(FLAG_DRAW_OUTLINE_ONLY);
        }

        /**
         * Copies the whole paint, shader included, then strokes it. Outline-only takes the color
         * from the passed paint. Otherwise the color is mOutColor with its alpha capped by the
         * paint.
         */
        private void initOutlinePaint(TextPaint paint, PointF scale) {
            outlinePaint.set(paint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            setStrokeJoinRound(outlinePaint);
            outlinePaint.setStrokeWidth(scaleValue(mOutlineRadius, scale));
            int color = isOutlineOnly() ? paint.getColor()
                    : getOpacityColorByPaint(paint, mOutColor);
            outlinePaint.setColor(color);
        }

        public static final Creator<Outline> CREATOR = new Creator<Outline>() {
            @Override
            public Outline createFromParcel(Parcel in) {
                return new Outline(in);
            }

            @Override
            public Outline[] newArray(int size) {
                return new Outline[size];
            }
        };

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF scale, int angleText, int step) {
            // Outline-only passes the gradient paint, so the stroke follows the gradient.
            // Otherwise the outline stays solid and only the fill gets the gradient. The outline
            // is drawn first, so the fill then covers the inner half of the stroke.
            initOutlinePaint(isOutlineOnly() ? getGradient(paint) : paint, scale);
            drawer.draw(outlinePaint);
            if (!isOutlineOnly()) {
                drawer.draw(getGradient(paint));
            }
            drawer.release();
        }
    }

    /**
     * Single pass of text with a drop shadow. The shadow color is kept in mOutColor.
     */
    public static class Shadow extends TextStyle {

        public Shadow(Parcel in) {
            super(in);
        }

        public Shadow(TextStyle textStyle) {
            super(textStyle);
        }

        public Shadow(int id, float shadowRadius, float shadowDx, float shadowDy, int shadowColor,
                      String textFont, int textColor) {
            this(id, shadowRadius, shadowDx, shadowDy, shadowColor, textFont, textColor, COLOR_FLAG_TEXT);
        }

        public Shadow(int id, float shadowRadius, float shadowDx, float shadowDy, int shadowColor,
                      String textFont, int textColor, int flag) {
            super(id, 0, shadowColor
                    , UtilsCommon.dpToPx(shadowRadius), UtilsCommon.dpToPx(shadowDx), UtilsCommon.dpToPx(shadowDy),
                    0, textFont, textColor, flag, null, null);
            // Extends the bounds toward the offset plus the blur radius. For example, in pixels,
            // dx -24, dy 12 and radius 0 add -24 to left, 0 to top, 0 to right and 12 to bottom.
            correctionLeft += Math.min(0, mShadowDx - mShadowRadius);
            correctionTop += Math.min(0, mShadowDy - mShadowRadius);
            correctionRight += Math.max(0, mShadowDx + mShadowRadius);
            correctionBottom += Math.max(0, mShadowDy + mShadowRadius);
        }

        public static final Creator<Shadow> CREATOR = new Creator<Shadow>() {
            @Override
            public Shadow createFromParcel(Parcel in) {
                return new Shadow(in);
            }

            @Override
            public Shadow[] newArray(int size) {
                return new Shadow[size];
            }
        };

        private void initPaint(TextPaint paint, PointF scale, Drawer drawer, int angleText) {
            // With FLAG_SHADOW_COLOR_FROM_PAINT, RGB comes from the paint and alpha from
            // mOutColor. For example, paint 0xFFFF0000 with mOutColor 0x4CFFFFFF gives 0x4CFF0000,
            // before the paint's own alpha cap below.
            int color = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? (paint.getColor() | 0xFF000000) & (mOutColor | 0x00FFFFFF)
                    : mOutColor;
            // Rotates the offset with the text so the shadow keeps the same direction relative to
            // the glyphs.
            reusedPointF.set(mShadowDx, mShadowDy);
            rotate(reusedPointF, angleText);
            paint.setShadowLayer(
                    limitRadius(scaleValue(mShadowRadius, scale)),
                    scaleValue(reusedPointF.x, scale, paint, drawer),
                    scaleValue(reusedPointF.y, scale, paint, drawer),
                    getOpacityColorByPaint(paint, color));
        }

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF scale, int angleText, int step) {
            // Works on a copy in reusedPaint, so the caller's paint gets no shadow layer. The
            // gradient paint is not used in this pass.
            reusedPaint.set(paint);
            initPaint(reusedPaint, scale, drawer, angleText);
            drawer.draw(reusedPaint);
            drawer.release();
        }
    }

    /**
     * Three layers: a spread behind, which is either a shadow or an offset copy, then the outline,
     * then the text. The shadow color lives in mInColor and the outline color in mOutColor.
     */
    public static class ShadowOutline extends TextStyle {

        private TextPaint spreadPaint;
        /**
         * Alias of reusedPaint, fully reset in initSecondaryPaint.
         */
        private TextPaint outlinePaint = reusedPaint;

        public ShadowOutline(Parcel in) {
            super(in);
        }

        public ShadowOutline(TextStyle textStyle) {
            super(textStyle);
        }

        public ShadowOutline(int id, int outlineColor, float outlineWidth, int shadowColor, float shadowRadius,
                             float shadowDx, float shadowDy, String textFont, int textColor) {
            this(id, outlineColor, outlineWidth, shadowColor, shadowRadius, shadowDx, shadowDy, textFont, textColor, COLOR_FLAG_TEXT);
        }

        public ShadowOutline(int id, int outlineColor, float outlineWidth, int shadowColor, float shadowRadius,
                             float shadowDx, float shadowDy, String textFont, int textColor, int flag) {
            this(id, outlineColor, outlineWidth, shadowColor, shadowRadius, shadowDx, shadowDy, textFont, textColor, flag, null);
        }

        public ShadowOutline(int id, int outlineColor, float outlineWidth, int shadowColor, float shadowRadius,
                             float shadowDx, float shadowDy, String textFont, int textColor, int flag, Back back) {
            super(id, shadowColor, outlineColor,
                    UtilsCommon.dpToPx(shadowRadius), UtilsCommon.dpToPx(shadowDx), UtilsCommon.dpToPx(shadowDy),
                    UtilsCommon.dpToPx(outlineWidth), textFont, textColor, flag, null, back);

            // Each side takes the farther of the shadow's reach, which includes the outline when
            // it is drawn on the offset copy, and the outline width. For example, in pixels, dx
            // 24, radius 0 and outline 6 add -6 to left and 24 to right.
            correctionLeft += Math.min(0, Math.min(mShadowDx - mShadowRadius - (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0), -mOutlineRadius));
            correctionTop += Math.min(0, Math.min(mShadowDy - mShadowRadius - (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0), -mOutlineRadius));
            correctionRight += Math.max(0, Math.max(mShadowDx + mShadowRadius + (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0), mOutlineRadius));
            correctionBottom += Math.max(0, Math.max(mShadowDy + mShadowRadius + (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0), mOutlineRadius));
        }

        private void initSecondaryPaint(TextPaint paint, PointF scale, Drawer drawer, int angleText) {
            float scaledOutlineRadius = scaleValue(mOutlineRadius, scale);
            float scaledShadowRadius = scaleValue(mShadowRadius, scale);
            // When half the text size is smaller than the larger radius, both radii shrink by that
            // ratio. For example, text size 20 with outline 8 and shadow 15 gives a ratio of
            // 10/15, so the outline becomes about 5.3 and the shadow 10. A zero radius gives
            // Infinity or NaN here, which fails the test below and leaves the radii unscaled.
            final float correction = paint.getTextSize() / 2 / Math.max(scaledOutlineRadius, scaledShadowRadius);
            if (correction < 1) {
                scaledOutlineRadius *= correction;
                scaledShadowRadius *= correction;
            }

            // Also changes the caller's paint join, which affects the later text pass.
            setStrokeJoinRound(paint);

            // Created lazily, once per instance.
            if (spreadPaint == null) {
                setStrokeJoinRound(spreadPaint = new TextPaint());
            }
            // Outline color is the paint's RGB when FLAG_OUT_COLOR_FROM_PAINT is set, otherwise
            // mOutColor. Either way its alpha is capped by the paint.
            int outlineColor = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ? getPaintColor(paint, mOutColor)
                    : getOpacityColorByPaint(paint, mOutColor);
            outlinePaint.set(paint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(scaledOutlineRadius);
            setStrokeJoinRound(outlinePaint);
            outlinePaint.setColor(outlineColor);
            int textPaintColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(paint, mInColor)
                    : getOpacityColorByPaint(paint, mInColor);
            // Copies the caller's paint, then fills and strokes it with the shadow color.
            spreadPaint.set(paint);
            spreadPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            spreadPaint.setColor(textPaintColor);
            reusedPointF.set(mShadowDx, mShadowDy);
            rotate(reusedPointF, angleText);
            // The offset mode thickens the copy by the shadow radius and adds no blur; draw moves
            // it by translating the canvas. Force-stroke blurs only a stroked outline of outline
            // width. The default blurs the filled glyphs.
            if (hasFlag(FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW)) {
                spreadPaint.setStrokeWidth(scaledShadowRadius);
            } else if (hasFlag(FLAG_DRAW_FORCE_STROKE)) {
                spreadPaint.setStyle(Paint.Style.STROKE);
                spreadPaint.setStrokeWidth(scaledOutlineRadius);
                spreadPaint.setShadowLayer(
                        limitRadius(scaledShadowRadius),
                        scaleValue(reusedPointF.x, scale, paint, drawer),
                        scaleValue(reusedPointF.y, scale, paint, drawer),
                        textPaintColor);
            } else {
                spreadPaint.setStrokeWidth(0);
                spreadPaint.setShadowLayer(
                        limitRadius(scaledShadowRadius),
                        scaleValue(reusedPointF.x, scale, paint, drawer),
                        scaleValue(reusedPointF.y, scale, paint, drawer),
                        textPaintColor);
            }
        }

        public static final Creator<ShadowOutline> CREATOR = new Creator<ShadowOutline>() {
            @Override
            public ShadowOutline createFromParcel(Parcel in) {
                return new ShadowOutline(in);
            }

            @Override
            public ShadowOutline[] newArray(int size) {
                return new ShadowOutline[size];
            }
        };

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF scale, int angleText, int step) {
            // Configures all three paints before drawing any of them.
            initSecondaryPaint(paint, scale, drawer, angleText);
            canvas.save();

            // In offset mode the whole spread layer is translated by the rotated offset. This
            // scaling leaves out the text-size factor.
            if (hasFlag(FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW)) {
                reusedPointF.set(mShadowDx, mShadowDy);
                rotate(reusedPointF, angleText);
                reusedMatrix.setTranslate(
                        scaleValue(reusedPointF.x, scale),
                        scaleValue(reusedPointF.y, scale));
                canvas.concat(reusedMatrix);
            }

            if (hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET)) {
                drawer.draw(outlinePaint);
            }
            // Drawn inside the save, so the translation never reaches the outline and text passes
            // below.
            drawer.draw(spreadPaint);
            canvas.restore();

            drawer.draw(outlinePaint);
            // Without COLOR_FLAG_TEXT the text is filled with mTextColor, or the paint's RGB under
            // mTextColor's alpha when FLAG_TEXT_COLOR_FROM_PAINT is set, and the paint's color is
            // restored afterwards. Style 31, with a transparent text color, shows only its outline
            // and offset copy.
            if (hasFlag(COLOR_FLAG_TEXT)) {
                drawer.draw(paint);
            } else {
                int originalColor = paint.getColor();
                paint.setColor(getOpacityColorByPaint(paint, hasFlag(FLAG_TEXT_COLOR_FROM_PAINT) ? getPaintColor(paint, mTextColor) : mTextColor));
                drawer.draw(paint);
                paint.setColor(originalColor);
            }
            drawer.release();
        }
    }

    /**
     * Two-step style. Step 0 draws a shadowed outline blended with ADD, and step 1 draws the fill
     * with any gradient. release runs only after step 1.
     */
    public static class KbdLayout15Style extends TextStyle {

        /**
         * Alias of reusedPaint.
         */
        private TextPaint outlinePaint = reusedPaint;

        public KbdLayout15Style(Parcel in) {
            super(in);
        }

        public KbdLayout15Style(int id, int outlineColor, float outlineWidth, int shadowColor, float shadowRadius,
                                float shadowDx, float shadowDy, String textFont, int textColor, int flag) {
            super(id, shadowColor, outlineColor,
                    UtilsCommon.dpToPx(shadowRadius), UtilsCommon.dpToPx(shadowDx), UtilsCommon.dpToPx(shadowDy), UtilsCommon.dpToPx(outlineWidth), textFont, textColor, flag,
                    null, null);
            // Uses the same bound widening as ShadowOutline.
            final float offset = hasFlag(FLAG_DRAW_OUTLINE_ON_OFFSET) ? mOutlineRadius : 0;
            correctionLeft += Math.min(0, Math.min(mShadowDx - mShadowRadius - offset, -mOutlineRadius));
            correctionTop += Math.min(0, Math.min(mShadowDy - mShadowRadius - offset, -mOutlineRadius));
            correctionRight += Math.max(0, Math.max(mShadowDx + mShadowRadius + offset, mOutlineRadius));
            correctionBottom += Math.max(0, Math.max(mShadowDy + mShadowRadius + offset, mOutlineRadius));

        }

        private void initOutlinePaint(TextPaint paint, PointF scale, Drawer drawer) {
            outlinePaint.set(paint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            setStrokeJoinRound(outlinePaint);
            outlinePaint.setStrokeWidth(scaleValue(mOutlineRadius, scale));
            int outlineColor = getOpacityColorByPaint(paint, mOutColor);
            outlinePaint.setColor(outlineColor);

            // Shadow color is the paint's RGB when FLAG_SHADOW_COLOR_FROM_PAINT is set, otherwise
            // mInColor. Either way its alpha is capped by the paint.
            int textPaintColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ? getPaintColor(paint, mInColor)
                    : getOpacityColorByPaint(paint, mInColor);
            outlinePaint.setShadowLayer(
                    limitRadius(scaleValue(mShadowRadius, scale)),
                    scaleValue(reusedPointF.x, scale, paint, drawer),
                    scaleValue(reusedPointF.y, scale, paint, drawer),
                    textPaintColor);
            // ADD sums source and destination channels, so the outline brightens whatever is
            // already drawn under it.
            outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }

        public static final Creator<KbdLayout15Style> CREATOR = new Creator<KbdLayout15Style>() {
            @Override
            public KbdLayout15Style createFromParcel(Parcel in) {
                return new KbdLayout15Style(in);
            }

            @Override
            public KbdLayout15Style[] newArray(int size) {
                return new KbdLayout15Style[size];
            }
        };

        @Override
        public void draw(Canvas canvas, Drawer drawer, TextPaint paint, PointF scale, int angleText, int step) {
            // Step 0 leaves the drawer's fields set, because release is skipped until step 1.
            if (step == 0) {
                initOutlinePaint(paint, scale, drawer);
                drawer.draw(outlinePaint);
            } else {
                drawer.draw(getGradient(paint));
                drawer.release();
            }
        }

        /**
         * The only style in this file that returns true.
         */
        @Override
        public boolean forceDrawFromBitmap() {
            return true;
        }

        @Override
        public int getDrawTextStepsCount() {
            return 2;
        }

        /**
         * Tightens line spacing to 80 percent for this style only.
         */
        @Override
        public float getLineSpacingMultiplier() {
            return .8f;
        }
    }
}
