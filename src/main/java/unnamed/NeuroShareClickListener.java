/*
 * Share button handler for a neuro portrait layout. It acts only when the fragment is alive, its
 * lock frame is not visible and the view model holds a result. It then marks the launch, sends a
 * layout-applied analytics event and takes one of two share paths. Draggable layouts are rendered
 * off-screen into a new bitmap, base image plus stickers, and shared from a background task after
 * the lock frame is shown. Fixed layouts share the postprocessed result, or the main result when
 * there is none, directly.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResources;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResourcesState;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Iterator;
import java.util.Objects;

public final class NeuroShareClickListener implements View.OnClickListener {
    public final NeuroPortraitLayoutActivity activity;
    public final NeuroPortraitLayoutViewFragment fragment;
    public final NeuroLayoutsViewModel viewModel;

    public NeuroShareClickListener(NeuroPortraitLayoutViewFragment neuroPortraitLayoutViewFragment, NeuroLayoutsViewModel neuroLayoutsViewModel, NeuroPortraitLayoutActivity neuroPortraitLayoutActivity) {
        this.fragment = neuroPortraitLayoutViewFragment;
        this.viewModel = neuroLayoutsViewModel;
        this.activity = neuroPortraitLayoutActivity;
    }

    @Override
    public final void onClick(View view) {
        int bitmapWidth;
        NeuroPortraitLayoutViewFragment neuroPortraitLayoutViewFragment = this.fragment;
        NeuroLayoutsViewModel neuroLayoutsViewModel = this.viewModel;
        NeuroPortraitLayoutActivity neuroPortraitLayoutActivity = this.activity;
        Objects.requireNonNull(neuroPortraitLayoutViewFragment);
        // The lock frame is made visible below when a render starts, so while it shows (0 is
        // View.VISIBLE) further taps do nothing.
        if (!UtilsCommon.isDead(neuroPortraitLayoutViewFragment) && neuroPortraitLayoutViewFragment.lockFrame.getVisibility() != 0) {
            NeuroLayoutResourcesState neuroLayoutResourcesState = neuroLayoutsViewModel.getCurrentState().getValue();
            if (neuroLayoutResourcesState != null) {
                NeuroLayoutResources neuroLayoutResources = neuroLayoutResourcesState.result;
                // Nothing starts once the fragment's state has been saved, and nothing starts
                // without a result.
                if (neuroLayoutResources != null && !neuroPortraitLayoutViewFragment.isStateSaved()) {
                    // markLaunched and the analytics event run for both draggable and fixed
                    // layouts, before either share path.
                    neuroPortraitLayoutViewFragment.markLaunched();
                    int layoutId = neuroLayoutResources.layout.id;
                    String tag = AnalyticsEvent.TAG;
                    VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(neuroPortraitLayoutActivity);
                    EventParams.Builder builder = EventParams.builder();
                    builder.putObject("id", Integer.toString(layoutId));
                    analyticManager.sendEvent("neuro_portraits_layout_applied", builder.getParams(), false);
                    String styleIdString = Integer.toString(neuroLayoutResources.getStyleId());
                    String layoutIdString = Integer.toString(neuroLayoutResources.layout.id);
                    if (neuroLayoutResources.layout.isDraggable()) {
                        // Small images are scaled up towards the max size, keeping the aspect ratio
                        int min = Math.min(Utils.computeMaxImageSize(neuroPortraitLayoutActivity), 1080);
                        StickersImageView stickersImageView = neuroPortraitLayoutViewFragment.collageView;
                        int width = stickersImageView.imageDrawable.getBounds().width();
                        int height = stickersImageView.imageDrawable.getBounds().height();
                        // Example with min 1080 and a 540x360 image: ratio is 1.5 and width >
                        // height, so height = 1080/1.5 = 720 and width = 1080. A 360x540 image
                        // gives width = (int)(1080*0.6667) = 720 and height = 1080. A square goes
                        // to the else branch and becomes min by min. Images already at min or
                        // larger keep their size.
                        if (Math.max(width, height) < min) {
                            float widthF = (float) width;
                            float heightF = (float) height;
                            float ratio = widthF / heightF;
                            if (width > height) {
                                height = (int) (((float) min) / ratio);
                                width = min;
                            } else {
                                width = (int) (((float) min) * ratio);
                                height = min;
                            }
                            bitmapWidth = width;
                        } else {
                            bitmapWidth = width;
                        }
                        // The bitmap uses 4 bytes per pixel, so a 1080x720 render needs about 3.1
                        // MB.
                        Bitmap createBitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(createBitmap);
                        Matrix matrix = new Matrix();
                        // matrix scales unit coordinates to bitmap pixels and matrix2 is its
                        // inverse; each sticker's drawScaled receives both.
                        matrix.postScale((float) bitmapWidth, (float) height);
                        Matrix matrix2 = new Matrix();
                        matrix.invert(matrix2);
                        Iterator<StickerDrawable> descendingIterator = stickersImageView.stickers.descendingIterator();
                        // The drawable's on-screen bounds are saved, stretched to the bitmap for
                        // this one draw, then restored so the view's own drawing is unchanged.
                        Rect copyBounds = stickersImageView.imageDrawable.copyBounds();
                        stickersImageView.imageDrawable.setBounds(0, 0, bitmapWidth, height);
                        stickersImageView.imageDrawable.draw(canvas);
                        stickersImageView.imageDrawable.setBounds(copyBounds);
                        // Stickers are drawn after the base image, walked from last to first by
                        // descendingIterator.
                        while (descendingIterator.hasNext()) {
                            descendingIterator.next().drawScaled(canvas, matrix, matrix2);
                        }
                        // The lock frame is shown but not hidden here, and while it shows, taps
                        // return early.
                        neuroPortraitLayoutViewFragment.lockFrame.setVisibility(View.VISIBLE);
                        // The rendered bitmap goes to a lifecycle-bound background task, and the
                        // result callback gets the fragment, activity, style id and layout id.
                        KtUtils.executeAsyncOnLifecycle("NeuroPortraitShare", neuroPortraitLayoutViewFragment, new NeuroShareBitmapTask(neuroPortraitLayoutActivity, createBitmap), new NeuroShareResultCallback(neuroPortraitLayoutViewFragment, neuroPortraitLayoutActivity, styleIdString, layoutIdString));
                        return;
                    }
                    // Fixed layouts skip rendering: the postprocessed event is preferred, with the
                    // main result event as the fallback when it is null.
                    ProcessingResultEvent resultPostprocessing = neuroLayoutResources.getResultPostprocessing();
                    if (resultPostprocessing == null) {
                        resultPostprocessing = neuroLayoutResources.getMainResultEvent();
                    }
                    neuroPortraitLayoutViewFragment.launchShare(neuroPortraitLayoutActivity, resultPostprocessing, styleIdString, layoutIdString);
                }
            }
        }
    }
}
