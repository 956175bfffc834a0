package com.velvador.stickers.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velvador.stickers.R;
import com.velvador.stickers.controls.ImageStickerDrawable;
import com.velvador.stickers.controls.OpacityPicker;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;

/**
 * The panel of a focused picture sticker: its opacity.
 */
public class Sticker extends EditPanel {
    private LinearLayout content;

    @Override
    public int getLayoutRes() {
        return R.layout.stckr_edit_panel_empty;
    }

    @Override
    public int getTitleRes() {
        return R.string.empty_string;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        content = view instanceof LinearLayout ? (LinearLayout) view : null;
        bind();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        content = null;
    }

    @Override
    public void onStickerSelected(StickerDrawable focused) {
        bind();
    }

    private ImageStickerDrawable getImageSticker() {
        final StickerDrawable sticker = getFocusedStickerDrawable();
        return sticker instanceof ImageStickerDrawable ? (ImageStickerDrawable) sticker : null;
    }

    private void bind() {
        if (content == null) return;
        content.removeAllViews();
        final ImageStickerDrawable sticker = getImageSticker();
        if (sticker == null) return;
        final OpacityPicker picker = new OpacityPicker(requireContext());
        picker.setAlpha(sticker.getAlpha());
        picker.setOnColorChangeListener(alpha -> {
            final ImageStickerDrawable s = getImageSticker();
            if (s != null) {
                s.setAlpha(alpha);
                final StickersImageView view = getCollageView();
                if (view != null) view.invalidate();
            }
        });
        content.addView(picker);
    }
}
