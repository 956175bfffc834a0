/*
 * Long-press handler that calls loadCollage(true) on its CompositionInfoFragment unless
 * UtilsCommon.isFragmentInactive reports the fragment inactive.
 */
package unnamed;

import android.view.View;

import com.velvador.photostudio.fragments.CompositionInfoFragment;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class CompositionInfoLongClickListener implements View.OnLongClickListener {
    public final CompositionInfoFragment fragment;

    public CompositionInfoLongClickListener(CompositionInfoFragment compositionInfoFragment) {
        this.fragment = compositionInfoFragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        CompositionInfoFragment compositionInfoFragment = fragment;
        // A null fragment throws NullPointerException here, before the activity check runs.
        Objects.requireNonNull(compositionInfoFragment);
        // Stays false when the fragment is inactive, so the long press is reported as not
        // consumed.
        boolean handled = false;
        if (!UtilsCommon.isFragmentInactive(compositionInfoFragment)) {
            compositionInfoFragment.loadCollage(true);
            handled = true;
        }
        return handled;
    }
}
