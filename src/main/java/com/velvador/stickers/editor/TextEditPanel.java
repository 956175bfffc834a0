package com.velvador.stickers.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.velvador.stickers.R;
import com.velvador.stickers.controls.ListColorPicker;
import com.velvador.stickers.controls.ListFontPicker;
import com.velvador.stickers.controls.ListTextStylePicker;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.controls.TextStickerDrawable;
import com.velvador.stickers.fragments.EditTextDialogFragment;
import com.velvador.stickers.models.TextStyle;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The panel of a focused text sticker: its style, colour and font pickers. A tap on the sticker
 * opens {@link EditTextDialogFragment} to type the text; the dialog reports back through
 * {@link #editListener}.
 */
public class TextEditPanel extends EditPanel {
    public static final String EDIT_TEXT_TAG = "EditTextDialogFragment";

    /** The dialog's listener; it leads back to this panel. */
    public static class EditListener implements EditTextDialogFragment.OnEditListener {
        public final TextEditPanel panel;

        public EditListener(TextEditPanel panel) {
            this.panel = panel;
        }
    }

    /** Posted after the dialog closed: brings the panel back to the state saved before. */
    public static class RestoreStateRunnable implements Runnable {
        public final EditListener listener;

        public RestoreStateRunnable(EditListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            final TextEditPanel panel = listener.panel;
            if (UtilsCommon.isFragmentDead(panel)) return;
            final Bundle state = panel.pendingState;
            panel.pendingState = null;
            panel.restoreState(state);
        }
    }

    public final EditListener editListener = new EditListener(this);
    public View rootView;
    public Bundle pendingState;
    public boolean editing;
    private LinearLayout pickers;

    @Override
    public int getLayoutRes() {
        return R.layout.stckr_edit_panel_empty;
    }

    @Override
    public int getTitleRes() {
        return R.string.edit_panel_text;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        pickers = rootView instanceof LinearLayout ? (LinearLayout) rootView : null;
        bindPickers();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        pickers = null;
    }

    /** The focused sticker when it is a text; null otherwise. */
    public TextStickerDrawable getTextSticker() {
        final StickerDrawable sticker = getFocusedStickerDrawable();
        return sticker instanceof TextStickerDrawable ? (TextStickerDrawable) sticker : null;
    }

    @Override
    public void onStickerSelected(StickerDrawable focused) {
        bindPickers();
    }

    /** Shows the style, colour and font pickers of the focused text. */
    private void bindPickers() {
        if (pickers == null) return;
        pickers.removeAllViews();
        final TextStickerDrawable sticker = getTextSticker();
        if (sticker == null) return;
        final ListTextStylePicker stylePicker = new ListTextStylePicker(requireContext(),
                sticker.textStyle != null ? sticker.textStyle : TextStyle.getDefaultTextStyle());
        stylePicker.setOnStyleChangedListener(style -> {
            final TextStickerDrawable s = getTextSticker();
            if (s != null) {
                s.setTextStyle(style);
                redraw();
            }
        });
        final ListColorPicker colorPicker = new ListColorPicker(requireContext(), sticker.textColor, true);
        colorPicker.setOnColorChangeListener(rgb -> {
            final TextStickerDrawable s = getTextSticker();
            if (s != null) {
                s.setTextColor(rgb);
                redraw();
            }
        });
        final ListFontPicker fontPicker = new ListFontPicker(requireContext(), sticker.currentFont);
        fontPicker.setOnFontChangeListener(fontId -> {
            final TextStickerDrawable s = getTextSticker();
            if (s != null) {
                s.setFont(fontId);
                redraw();
            }
        });
        pickers.addView(stylePicker);
        pickers.addView(colorPicker);
        pickers.addView(fontPicker);
    }

    private void redraw() {
        final StickersImageView view = getCollageView();
        if (view != null) view.invalidate();
    }

    /** Opens the text dialog for the focused text sticker. */
    public void startEditing() {
        final TextStickerDrawable sticker = getTextSticker();
        if (sticker == null || editing || isStateSaved()) return;
        final FragmentManager fm = getParentFragmentManager();
        if (fm.findFragmentByTag(EDIT_TEXT_TAG) != null) return;
        editing = true;
        final Bundle args = new Bundle();
        args.putString(Intent.EXTRA_TEXT, sticker.getText());
        args.putParcelable("rectangle", sticker.getRect());
        final EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setArguments(args);
        dialog.editListener = editListener;
        dialog.show(fm, EDIT_TEXT_TAG);
    }

    /** The dialog is done with the panel. */
    public static void finishEditing(TextEditPanel panel) {
        panel.editing = false;
    }

    /** What the panel shows: the sticker it edits. */
    public Bundle saveState() {
        final Bundle state = new Bundle();
        final TextStickerDrawable sticker = getTextSticker();
        if (sticker != null) {
            state.putString(Intent.EXTRA_TEXT, sticker.getText());
        }
        return state;
    }

    public void restoreState(Bundle state) {
        bindPickers();
    }
}
