/*
 * Shows a long-duration snackbar with an undo action after a sticker is removed and, when the
 * action is tapped, rebuilds the sticker from the bundle in the pending Undoable and puts it back
 * on the collage view. Only one Undoable is pending at a time: show replaces it and dismisses any
 * earlier snackbar, and the click handler clears it after restoring, so further taps restore
 * nothing.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.snackbar.Snackbar;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.editor.Popups;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.UtilsCommon;

public final class UndoPopup {
    /**
     * Holds the saved state bundle that the undo action rebuilds a sticker from.
     */
    public static abstract class Undoable {
        public Bundle bundle;

        public Undoable(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Inner class, so it reads and clears the enclosing popup's pending undoable.
     */
    public class UndoHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.shouldSkipClick(v)) return;
            if (undoable != null) {
                // Restores the removed sticker from its saved state
                final Popups.StickerRemoval removal = (Popups.StickerRemoval) undoable;
                final StickersImageView imageView = removal.popups.collageView;
                final Bundle bundle = removal.bundle;
                // The rebuilt drawable gets the view's own context and image loader, so it loads
                // its images through that view.
                final StickerDrawable drawable = StickerDrawable.fromBundle(imageView.getContext(), bundle, imageView.imageLoader);
                imageView.addSticker(drawable, false);
                imageView.focusSticker(drawable, false);
                // Redraws the view so the restored sticker shows without waiting for another
                // change.
                imageView.invalidate();
                // An analytics event with the uri's host and last path segment is logged only for
                // image stickers whose uri passes UriHelper.isStickerUri; other stickers are
                // restored silently.
                if (drawable instanceof ImageStickerDrawable) {
                    final Uri stickerUri = ((ImageStickerDrawable) drawable).stickerUri;
                    if (UriHelper.isStickerUri(stickerUri)) {
                        final Context context = removal.popups.context;
                        final IStickerAnalyticsTracker tracker = AppHelpers.getStickerAnalyticsTracker(context);
                        final EventParams.Builder builder = EventParams.builder();
                        builder.putObject("host", stickerUri.getHost());
                        builder.putObject("lastPathSegment", stickerUri.getLastPathSegment());
                        tracker.logEvent(context, "sticker_false_removal", builder.getParams());
                    }
                }
                // Cleared so a second tap on the same snackbar finds nothing to restore.
                undoable = null;
            }
        }
    }

    public UndoHandler undoHandler;
    public View container;
    public Snackbar snackbar;
    public Undoable undoable;
    public long timestamp;

    /**
     * A null view is rejected because every snackbar is anchored to this container.
     */
    public UndoPopup(final View view) {
        if (view == null) {
            throw new IllegalArgumentException("container must not be null.");
        }
        undoHandler = new UndoHandler();
        container = view;
    }

    /**
     * Shows the text with an undo action for the undoable, replacing any pending one.
     */
    public void show(final Undoable undoable, final CharSequence text) {
        // The new undoable is stored before the old snackbar is dismissed, so the pending undo
        // belongs to the latest removal.
        this.undoable = undoable;
        this.timestamp = System.currentTimeMillis();
        dismiss();
        snackbar = Snackbar.make(container, text, Snackbar.LENGTH_LONG)
                .setAction(R.string.mask_undo, undoHandler)
                .addCallback(new UndoPopupSnackbarCallback(this));
        snackbar.show();
    }

    /**
     * Does nothing before the first show, when no snackbar exists; the pending undoable is left as
     * it is.
     */
    public void dismiss() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }
}
