package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.models.TextStyle;
import com.velvador.stickers.utils.AssetTypefaceManager;

/**
 * A text sticker: the text drawn in its style (colour, font, background of the TextStyle), sized
 * to fill the sticker's frame. The frame keeps its height and centre; its width follows the text.
 */
public class TextStickerDrawable extends StickerDrawable {

    /** Colours offered by the colour picker; the first nine make its preview grid. */
    public static final int[] PALETTE_COLORS = {
            Color.WHITE, Color.BLACK, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835,
            0xFF43A047, 0xFF1E88E5, 0xFF8E24AA, 0xFFEC407A, 0xFF6D4C41,
            0xFF9E9E9E, 0xFF00ACC1
    };

    /** Text size used to lay the text out before it is scaled into the frame. */
    private static final float LAYOUT_TEXT_SIZE = 100f;

    public CharSequence text = "";
    public String placeholder;
    public TextStyle textStyle;
    public int textColor = Color.WHITE;
    public String currentFont;
    /** Set by TextStyle.stylize when the style brought another font. */
    public boolean fontChanged;

    public final TextPaint textPaint = new TextPaint(PAINT_FLAGS);
    private StaticLayout layout;
    private final RectF textBounds = new RectF();
    private final PointF styleScale = new PointF(1, 1);

    public TextStickerDrawable(final Context context, final String text, final TextStyle style) {
        super(context);
        this.text = text != null ? text : "";
        setTextStyle(style);
        fitRectToText();
    }

    public TextStickerDrawable(final Context context, final Bundle bundle) {
        super(context, bundle);
        final String t = bundle.getString("text");
        text = t != null ? t : "";
        final Object style = bundle.get("text_style");
        textColor = bundle.getInt("text_color", textColor);
        currentFont = bundle.getString("assets_typeface_id");
        if (style instanceof TextStyle) {
            textStyle = (TextStyle) style;
        }
        applyFont();
        invalidateLayout();
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.Text;
    }

    @Override
    public Bundle saveState() {
        final Bundle bundle = super.saveState();
        bundle.putString("text", text != null ? text.toString() : "");
        bundle.putInt("text_color", textColor);
        bundle.putString("assets_typeface_id", currentFont);
        bundle.putParcelable("text_style", textStyle);
        return bundle;
    }

    public String getText() {
        return text != null ? text.toString() : "";
    }

    /** Sets the text; while it is empty the placeholder is shown. */
    public void setText(final CharSequence text, final String placeholder) {
        this.text = text != null ? text : "";
        this.placeholder = placeholder;
        invalidateLayout();
        fitRectToText();
        notifyChanged(CHANGED_CONTENT | CHANGED_BOUNDS);
    }

    /** Puts the text into the given frame (relative coordinates); null keeps the current one. */
    public void setTextRect(final RectF rect) {
        if (rect == null) return;
        relativeRect.set(rect);
        resetMatrix(true);
    }

    public void setTextStyle(final TextStyle style) {
        textStyle = style;
        if (style != null) {
            style.stylize(this);
        }
        invalidateLayout();
    }

    public void setFont(final String fontId) {
        currentFont = fontId;
        applyFont();
        invalidateLayout();
        notifyChanged(CHANGED_CONTENT);
    }

    public void setTextColor(final int color) {
        textColor = color;
        textPaint.setColor(color);
        notifyChanged(CHANGED_CONTENT);
    }

    private void applyFont() {
        Typeface typeface = null;
        if (!TextUtils.isEmpty(currentFont)) {
            typeface = AssetTypefaceManager.loadTypeface(context, currentFont);
        }
        textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        textPaint.setColor(textColor);
    }

    private CharSequence getShownText() {
        return TextUtils.isEmpty(text) && placeholder != null ? placeholder : text;
    }

    private void invalidateLayout() {
        layout = null;
    }

    private StaticLayout getLayout() {
        if (layout == null) {
            textPaint.setTextSize(LAYOUT_TEXT_SIZE);
            final CharSequence shown = getShownText();
            int width = 1;
            for (String line : shown.toString().split("\n", -1)) {
                width = Math.max(width, (int) Math.ceil(textPaint.measureText(line)));
            }
            final float spacing = textStyle != null ? textStyle.getLineSpacingMultiplier() : 1f;
            layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0, spacing)
                    .setIncludePad(false)
                    .build();
        }
        return layout;
    }

    /** Keeps the height and centre of the frame and makes its width follow the text. */
    public void fitRectToText() {
        final StaticLayout l = getLayout();
        if (l.getHeight() <= 0) return;
        final float textAspect = l.getWidth() / (float) l.getHeight();
        final float imageAspect = viewportSize != null && viewportSize.y > 0 ? viewportSize.x / viewportSize.y : 1f;
        final float height = relativeRect.height();
        final float width = height * textAspect / imageAspect;
        final float cx = relativeRect.centerX();
        relativeRect.set(cx - width / 2, relativeRect.top, cx + width / 2, relativeRect.bottom);
        aspectRatio = textAspect;
        resetMatrix(false);
    }

    @Override
    public void drawImage(final Canvas canvas, final Matrix canvasScaleMatrix, final Matrix canvasMatrix, final PointF clipPosition) {
        final StaticLayout l = getLayout();
        if (l.getWidth() <= 0 || l.getHeight() <= 0) return;
        final float scale = Math.min(contentRect.width() / l.getWidth(), contentRect.height() / l.getHeight());
        final int save = canvas.save();
        canvas.translate(contentRect.centerX() - l.getWidth() * scale / 2, contentRect.centerY() - l.getHeight() * scale / 2);
        canvas.scale(scale, scale);
        textPaint.setTextSize(LAYOUT_TEXT_SIZE);
        textPaint.setColor(textColor);
        textPaint.setAlpha(Color.alpha(textColor) * alpha / 255);
        if (textStyle != null) {
            textBounds.set(0, 0, l.getWidth(), l.getHeight());
            textStyle.drawBackground(canvas, textBounds, rotation, textPaint, styleScale);
        }
        l.draw(canvas);
        canvas.restoreToCount(save);
    }
}
