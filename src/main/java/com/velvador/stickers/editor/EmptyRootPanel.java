/*
 * A root panel with an empty layout and an empty title. It keeps no collage snapshot, adds no
 * back-stack entry, and gives its view a Material shape background tinted by a 3 dp elevation
 * overlay.
 */
package com.velvador.stickers.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.velvador.stickers.R;
import com.velvador.stickers.utils.UtilsCommon;

public class EmptyRootPanel extends RootPanel {

    /**
     * Because EditPanel.onCreateView calls this, savedChanges starts null on first creation.
     */
    @Override
    public Bundle getCollageState() {
        return null;
    }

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
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Context context = requireContext();
        // The elevation of 3 dp is converted to pixels before the overlay colour is computed.
        view.setBackground(MaterialShapeDrawable.createWithElevationOverlay(context, UtilsCommon.dpToPx(3)));
        return view;
    }

    @NonNull
    @Override
    public FragmentTransaction addToTransaction(@NonNull FragmentTransaction ft) {
        // The transaction is returned unchanged, so this panel gets no back-stack entry and is not
        // popped by back-stack navigation.
        return ft;
    }

}
