/*
 * A deferred action that shows a prepared popup, optionally closes it when the anchor layout is
 * tapped, and records the tip as shown.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.velvador.photostudio.utils.AppHelpers;

/**
 * When run, shows popupWindow at the bottom of anchorView's window and, if tipText is non-empty,
 * passes it to AppHelpers.setTutorialShown.
 */
public class ShowPopupRunnable<T extends FrameLayout> implements Runnable {

    public final PopupWindow popupWindow;
    public final T anchorLayout;
    public final View anchorView;
    public final String tipText;
    public final boolean dismissOnClick;

    public ShowPopupRunnable(PopupWindow popupWindow, T anchorLayout, View anchorView, String tipText, boolean dismissOnClick) {
        this.popupWindow = popupWindow;
        this.anchorLayout = anchorLayout;
        this.anchorView = anchorView;
        this.tipText = tipText;
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    public void run() {
        // Bottom gravity with zero offsets puts the popup at the bottom of the window that
        // anchorView belongs to. The window token comes from anchorView, so the view has to be
        // attached by the time this runs.
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        if (dismissOnClick)
            anchorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

        if (!TextUtils.isEmpty(tipText)) {
            final Context context = anchorView.getContext();
            AppHelpers.setTutorialShown(context, tipText);
        }
    }
}
