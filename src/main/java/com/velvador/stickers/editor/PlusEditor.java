/*
 * Loader callbacks that turn prepared pictures into stickers on the collage view, plus the plus
 * button's show and hide animation. The activity, collageView and plusControl fields are set from
 * outside before use. onCreateLoader builds a PrepareImageLoader from the activity and the args.
 * onLoadFinished shows an error toast for each failed picture and collects the pictures with
 * sticker URIs. Then, on the collage view's queue, it builds a sticker bundle for each, adds and
 * focuses it, and refreshes the bottom panel's savedChanges snapshot.
 */
package com.velvador.stickers.editor;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.stickers.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.loaders.PrepareImageLoader;
import com.velvador.stickers.models.EditorMode;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.models.StickerState;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;

public class PlusEditor implements LoaderManager.LoaderCallbacks {

    public interface PlusEditorProvider {
        PlusEditor getPlusEditor();
    }

    /**
     * Cleared whenever a usable result arrives, even if that result adds no stickers.
     */
    public Bundle pendingChanges;
    public CollageView collageView;

    public OnTextAddRemovedListener textListener = null;
    public FragmentActivity activity;
    public PlusControl plusControl;
    public Popups popups;
    public View.OnClickListener clickListener;
    public EditorMode editorMode = new EditorMode();
    
    public final Interpolator interpolator = new AccelerateInterpolator();

    /**
     * When showing, the button snaps to invisible at zero scale and grows over 600 ms. When
     * hiding, it fades and shrinks over 100 ms from whatever values it currently has.
     */
    public void animatePlusButton(boolean mightShow) {
        if (plusControl == null) return;
        final int duration = mightShow ? 600 : 100;
        if (mightShow) {
            plusControl
                    .setAlpha(mightShow ? 0f : 1f);
            plusControl.setScaleX(mightShow ? 0f : 1f);
            plusControl.setScaleY(mightShow ? 0f : 1f);
        }
        plusControl.animate()
                .alpha(mightShow ? 1f : 0f)
                .scaleX(mightShow ? 1f : 0f)
                .scaleY(mightShow ? 1f : 0f)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .start();
    }


    public interface OnTextAddRemovedListener {
    }

    @Override
    public Loader<ArrayList<PrepareImageLoader.ReplacePicture>> onCreateLoader(int loaderId, final Bundle args) {
        return new PrepareImageLoader(activity, args);
    }


    @Override
    public void onLoadFinished(Loader loader, final Object result) {
        final Activity a = activity;
        final ArrayList<PrepareImageLoader.ReplacePicture> list = (ArrayList<PrepareImageLoader.ReplacePicture>) result;
        final CollageView collageView = this.collageView;

        // The result is dropped when the activity is gone or finishing, or when the list is null;
        // pendingChanges is then left untouched.
        if (a == null || a.isFinishing() || list == null) {
            return;
        }

        pendingChanges = null;

        final ArrayList<PrepareImageLoader.ReplacePicture> imp = new ArrayList<>();
        for (PrepareImageLoader.ReplacePicture pic: list) {
            if (pic.error != null) {
                Log.i("EditorFragment", "ReplaceImageLoader.onLoadFinished result.path == null. Show toast");
                // A no-internet error wins over low free space, and the generic error message is
                // used only when neither applies. The 2000000 threshold is compared in whatever
                // unit getFreeSpace returns.
                final boolean reasonNotEnoughSpace = RemoteResources.getFreeSpace(activity) < 2000000;
                int msg = pic.error instanceof PrepareImageLoader.NoInternetException ?
                        R.string.no_connection :
                        reasonNotEnoughSpace ? R.string.no_free_space : R.string.error_no_image;
                Utils.showToast(activity, msg, ToastType.ERROR);
            } else if (UriHelper.isStickerUri(pic.uri)) {
                imp.add(pic);
            }
        }

        if (!imp.isEmpty()) {

            // Posting defers the additions to the collage view's message queue rather than adding
            // the stickers during this callback.
            collageView.post(new Runnable() {
                public void run() {
                    for (PrepareImageLoader.ReplacePicture pic : imp) {

                        Bundle args = new Bundle();

                        Size size = pic.size;
                        // The ratio is the picture's smaller side divided by
                        // DisplayDimension.size, or -1 without a size. For a 300x600 picture and a
                        // size of 1200, the ratio is 0.25, the radius 0.125 and the rect (0.375,
                        // 0.375, 0.625, 0.625). A ratio that is missing or above 1 falls back to a
                        // radius of 0.15.
                        final float ratio = size != null ? (float) Math.min(size.height, size.width) / DisplayDimension.size : -1f;

                        final Uri uri = pic.uri;
                        final StickerKind kind = StickerKind.Image;
                        // kind is fixed to Image, so d is 0.5, the rotation is 0 and no crop is
                        // added; the CroppedImage branches do not run here.
                        final float d = (kind == StickerKind.CroppedImage ? 0.3f : 0.5f);
                        final float radius = (ratio > 0 && ratio <= 1f) ? ratio / 2f : 0.15f;
                        // The square is in normalized collage coordinates, centred at (d, 0.5).
                        final RectF rect = new RectF(d - radius, 0.5f - radius, d + radius, 0.5f + radius);

                        final float DEFAULT_IMAGE_ROTATION = 0;
                        final float DEFAULT_CROP_ROTATION = 10;
                        final float rotation = kind == StickerKind.CroppedImage ? DEFAULT_CROP_ROTATION : DEFAULT_IMAGE_ROTATION;

                        args.putParcelable(StickerKind.EXTRA, kind);
                        args.putParcelable("rectangle", rect);
                        args.putFloat("rotation", rotation);
                        args.putFloat("aspect_ratio", -1f);
                        args.putParcelable("state", StickerState.Visible);
                        args.putInt("priority", 0);
                        args.putLong("last_action_time", 0);
                        args.putBoolean("has_focus_border", true);
                        if (kind == StickerKind.CroppedImage)
                            args.putParcelable("crop", new RectF(0, 0, 1, 1));

                        args.putParcelable("image_uri", uri);
                        // only the last added sticker gets the focus
                        args.putParcelable("state", pic != imp.get(imp.size() - 1) ? StickerState.Visible : StickerState.Focused);
                        // The state key is written twice and the later value wins, so only the
                        // visible-or-focused choice above reaches the sticker.
                        StickerDrawable d2 = StickerDrawable.fromBundle(collageView.getContext(), args, collageView.imageLoader);

                        collageView.addSticker(d2, false);
                        // Each sticker is focused in turn, so after the loop the last one added
                        // holds the focus.
                        collageView.focusSticker(d2, false);
                    }

                    // The field is declared as a FragmentActivity, so this check only excludes
                    // null.
                    if (activity instanceof FragmentActivity) {
                        final Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.bottom_panel);
                        // Refreshing the snapshot lets the panel's savedChanges include the
                        // stickers just added.
                        if (panel instanceof EditPanel) {
                            ((EditPanel)panel).savedChanges = ((EditPanel)panel).getCollageState();
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
