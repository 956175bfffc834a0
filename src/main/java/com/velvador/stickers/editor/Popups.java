/*
 * Drives up to four add-action buttons, with their labels, around the plus button. The constructor
 * finds the views in parentView and gives each button one shared click listener. A click on slot i
 * is passed to the outer listener as the reusable addAction view carrying the id of actions[i],
 * and the actions are then hidden. showActions and hideActions toggle the first min(4,
 * actions.size()) buttons and animate the plus button's drawable level between 10000 and 8750. The
 * visibility of the first label is what areActionsVisible reports. showUndo offers an undo popup
 * on the collage view for a removed sticker.
 */
package com.velvador.stickers.editor;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvador.stickers.R;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.controls.UndoPopup;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class Popups {

    public final Context context;
    public final View parentView;
    public final StickersImageView collageView;
    public final PlusControl plusControl;

    /**
     * List order matches button order, and entries past the fourth never get a button.
     */
    public final ArrayList<EditorAction> actions = new ArrayList<EditorAction>();

    public FloatingActionButton[] addActions;
    public TextView[] addActionsLabels;

    /**
     * Holds the large flag from the last showActions call, and false after hideActions.
     */
    public boolean show;
    /** Set while the add actions are being hidden. */
    public boolean dismissing;

    /**
     * A detached view reused as the click source. Its id is overwritten on every action click so
     * the outer listener can tell actions apart by id.
     */
    public View addAction = null;

    public int getAddActionCount() {
        return actions.size();
    }

    public EditorAction getSingleAddAction() {
        return actions.size() == 1 ? actions.get(0) : null;
    }

    public Popups(final Context context, final View parentView, final View.OnClickListener clickListener) {
        this.context = context;
        this.parentView = parentView;
        addAction = new View(context);
        collageView = (StickersImageView) parentView.findViewById(R.id.collageView);
        plusControl = (PlusControl) parentView.findViewById(R.id.add);
        addActions = new FloatingActionButton[4];
        addActionsLabels = new TextView[4];

        addActions[0] = (FloatingActionButton) parentView.findViewById(R.id.add_action1);
        addActionsLabels[0] = (TextView) parentView.findViewById(R.id.add_action1_label);

        addActions[1] = (FloatingActionButton) parentView.findViewById(R.id.add_action2);
        addActionsLabels[1] = (TextView) parentView.findViewById(R.id.add_action2_label);

        addActions[2] = (FloatingActionButton) parentView.findViewById(R.id.add_action3);
        addActionsLabels[2] = (TextView) parentView.findViewById(R.id.add_action3_label);

        addActions[3] = (FloatingActionButton) parentView.findViewById(R.id.add_action4);
        addActionsLabels[3] = (TextView) parentView.findViewById(R.id.add_action4_label);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blocked click is dropped before it is dispatched and before the actions are
                // hidden.
                if (UtilsCommon.isClickBlocked(view)) {
                    return;
                }

                for (int i = 0; i < addActions.length; i++) {
                    if (addActions[i] == view) {
                        // A slot without an action, or with a null action, passes the button
                        // itself to the outer listener.
                        if (i < actions.size()) {
                            final EditorAction action = actions.get(i);
                            if (action != null) {
                                addAction.setId(action.id);
                                view = addAction;
                            }
                        }
                        break;
                    }
                }

                // clickListener is the constructor parameter captured by this listener, so it must
                // not be null when a click arrives.
                clickListener.onClick(view);

                hideActions();
            }
        };

        for (FloatingActionButton addAction: addActions) {
            addAction.setOnClickListener(onClickListener);
        }
    }

    /**
     * Over 200 ms, each frame sets the plus button's image level to the interpolated integer
     * between from and to.
     */
    public final void animateLevel(int from, int to) {
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        int mDuration = 200;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (plusControl != null && animation != null) {
                    plusControl.setImageLevel((Integer) animation.getAnimatedValue());
                }
            }
        });
        va.start();
    }

    public void hideActions() {
        show = false;
        dismissing = true;
        // This runs the level animation from 8750 back to 10000, the reverse of showActions.
        animateLevel(8750, 10000);

        // Only slots that have an action are touched. The buttons beyond the action count keep
        // whatever state they already have.
        for (int i = 0; i < Math.min(addActions.length, getAddActionCount()); i++) {
            addActions[i].hide();
            addActionsLabels[i].setVisibility(View.GONE);
        }
    }

    @SuppressLint("RtlHardcoded")
    public final void showActions(boolean large) {

        // In single-action mode, or without a context or plus button, nothing changes, including
        // show and dismissing.
        if (context == null || plusControl == null || singleActionMode)
            return;

        show = large;
        dismissing = false;

        animateLevel(10000, 8750);

        for (int i = 0; i < Math.min(addActions.length, getAddActionCount()); i++) {
            addActions[i].show();
        }

        // Labels become visible only when this posted runnable runs. Until then areActionsVisible
        // still returns false, even though the buttons have started showing.
        parentView.post(new Runnable() {
            public void run() {
                for (int i = 0; i < Math.min(addActionsLabels.length, getAddActionCount()); i++) {

                    addActionsLabels[i].setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reads only the first label. With no actions, showActions never makes that label visible.
     */
    public boolean areActionsVisible() {
        return addActionsLabels[0].getVisibility() == View.VISIBLE;
    }

    /** With one action the plus button runs it directly: the action buttons are never shown. */
    public boolean singleActionMode;

    /**
     * The switch is one-way: no method clears singleActionMode.
     */
    public void setSingleActionMode() {
        singleActionMode = true;
        for (int i = 0; i < addActions.length; i++) {
            addActions[i].setVisibility(View.GONE);
            addActionsLabels[i].setVisibility(View.GONE);
        }
    }


    public UndoPopup undoPopup;

    /**
     * The popup is created lazily on the first call and then reused. The text comes from the
     * bundle's text key, or is an empty string when the key or the bundle is missing.
     */
    public void showUndo(final Bundle savedState) {
        if (undoPopup == null)
            undoPopup = new UndoPopup(collageView);
        final String text = savedState != null ? savedState.getString("text") : null;
        undoPopup.show(new StickerRemoval(this, savedState), text != null ? text : "");
    }

    /**
     * The undo of a removed sticker: its saved bundle, restored into this popups' collage view.
     */
    public static class StickerRemoval extends UndoPopup.Undoable {
        public final Popups popups;

        public StickerRemoval(final Popups popups, final Bundle bundle) {
            super(bundle);
            this.popups = popups;
        }
    }

}
