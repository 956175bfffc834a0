/*
 * Base for the sticker editor's bottom-panel fragments. Each subclass supplies a layout and a
 * title resource. When its view is created, the panel snapshots the collage view's state into
 * savedChanges, or keeps the snapshot it saved before being recreated. Static bindToolbar hands a
 * fragment to an EditorToolbar, either as a root panel or as a titled panel, and then attaches it
 * at stack position 0. The helpers reach the collage view through the hosting activity, and reach
 * a PlusEditor through whichever fragment in the same manager provides one.
 */
package com.velvador.stickers.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.stickers.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.photostudio.fragments.ToolbarFragment;

import java.util.List;

public abstract class EditPanel extends ToolbarFragment {

    /**
     * State sets for applyCheckedState: the empty set clears the checked state, and the other sets
     * it.
     */
    public static final int[] emptyStateSet = new int[0];
    public static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};

    public interface EditorToolbar {
        void attachRootPanel(EditPanel panel);
        void attachPanel(EditPanel panel, int stackPosition);
        void attachPanelWithTitle(EditPanel panel, @StringRes int title);
    }

    /**
     * Collage snapshot taken when the view was first created, or restored after recreation. It is
     * null when no collage view was found, and PlusEditor replaces it after adding stickers.
     */
    public Bundle savedChanges;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutRes(), container, false);

        // After recreation the earlier snapshot is kept rather than captured again. It therefore
        // still reflects the collage as it was when the panel first opened.
        savedChanges = savedInstanceState != null ? savedInstanceState.getBundle("savedChanges") : getCollageState();

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("savedChanges", savedChanges);
    }

    public abstract int getLayoutRes();

    public abstract int getTitleRes();

    @NonNull
    public FragmentTransaction addToTransaction(@NonNull FragmentTransaction ft) {
        // The back-stack entry is named after the concrete subclass. EmptyRootPanel overrides this
        // so that no entry is added.
        ft.addToBackStack(getClass().getName());
        return ft;
    }

    /**
     * Fragments that are not EditPanels are ignored. A RootPanel is attached without a title and
     * any other panel with its getTitleRes. Either kind is then also attached at stack position 0.
     */
    public static void bindToolbar(EditorToolbar toolbar, final Fragment f) {
        if (f instanceof EditPanel) {
            if (f instanceof RootPanel) {
                toolbar.attachRootPanel((EditPanel) f);
            } else {
                toolbar.attachPanelWithTitle((EditPanel) f, ((EditPanel) f).getTitleRes());
            }

            toolbar.attachPanel(((EditPanel)f), 0);
        }
    }

    public void onStickerSelected(StickerDrawable focused) {}

    /**
     * Returns the editor of the first fragment in the manager's list that provides one, so with
     * several providers the list order decides. Returns null when the panel has no manager or no
     * fragment provides an editor.
     */
    public PlusEditor getPlusEditor() {
        FragmentManager fm = getFragmentManager();

        if (fm != null) {
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f instanceof PlusEditor.PlusEditorProvider)
                        return ((PlusEditor.PlusEditorProvider) f).getPlusEditor();
                }
            }
        }

        return null;
    }

    /**
     * Looks the view up in the activity's hierarchy and returns null while the fragment is
     * detached from any activity.
     */
    public CollageView getCollageView() {
        final Activity a = getActivity();
        if (a != null)
            return (CollageView) a.findViewById(R.id.collageView);
        return null;
    }

    public StickerDrawable getFocusedStickerDrawable() {
        CollageView c = getCollageView();
        return c != null ? c.getFocusedSticker() : null;
    }

    /**
     * Returns null when no collage view is found. Otherwise it returns a new bundle filled by the
     * view's saveState.
     */
    public Bundle getCollageState() {
        Bundle out = null;
        CollageView c = getCollageView();
        if (c != null) {
            out = new Bundle();
            c.saveState(out);
        }
        return out;
    }

    /**
     * Does nothing when the panel, the view or the activity is null. The animation is set on the
     * view before it is added, so it plays as the view enters. It lasts 200 ms, and any earlier
     * children are removed first.
     */
    public void showInPanel(final ViewGroup panel, final View v) {
        if (panel != null && v != null) {
            final FragmentActivity fa = getActivity();
            if (fa != null) {
                final Animation ab = AnimationUtils.makeInChildBottomAnimation(fa);
                ab.setDuration(200);
                v.setAnimation(ab);
                panel.removeAllViews();
                panel.setVisibility(View.VISIBLE);
                panel.addView(v);
            }
        }
    }

    /**
     * The invalidate makes the image redraw with its new drawable state.
     */
    public static void applyCheckedState(ImageView image, boolean active) {
        image.setImageState(active ? checkedStateSet : emptyStateSet, true);
        image.invalidate();
    }

}
