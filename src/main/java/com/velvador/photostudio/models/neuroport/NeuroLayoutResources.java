/*
 * Couples one layout with the source image, style id, main processing result and an optional
 * postprocessing pair, and shows the matching images in a CollageView. isReady says whether the
 * pair already holds every extra image the layout asks for, and process builds the pair through
 * NeuroProcessorUtils. fill then shows either the result alone or, for a draggable layout, the
 * original as background with the result as a masked movable sticker on top. getCropNRotate hands
 * out the source crop only when that background falls back to the unprocessed original.
 */
package com.velvador.photostudio.models.neuroport;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.MutableClipImageStickerDrawable;
import com.velvador.stickers.models.ClipParams;
import com.velvador.stickers.models.PathClip;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Iterator;

public class NeuroLayoutResources
{

    private static final String TAG = UtilsCommon.getTag(NeuroLayoutResources.class.getSimpleName());
    private final CropNRotateModel original;
    private final int styleId;
    private final ProcessingResultEvent mainResultEvent;

    /**
     * Not final: process replaces it, and it may be null until then, which every getter below
     * checks.
     */
    private ProcessingResultPair postprocessingPair;

    public final NeuroLayout layout;

    public NeuroLayoutResources(NeuroLayout layout, CropNRotateModel original, int styleId, ProcessingResultEvent mainResultEvent, ProcessingResultPair postprocessingPair)
    {
        this.layout = layout;
        this.original = original;
        this.styleId = styleId;
        this.mainResultEvent = mainResultEvent;
        this.postprocessingPair = postprocessingPair;
    }

    public void fill(CollageView collage, float lastRatio, MutableClipImageStickerDrawable.LimitCallback limitCallback)
    {
        IAsyncImageLoader asyncLoader = collage.getImageLoader();
        // Only SimpleAsyncImageLoader exposes its pending targets, which must be cleared before
        // the collage is rebuilt.
        if (!(asyncLoader instanceof SimpleAsyncImageLoader))
            throw new IllegalStateException("Bad imageLoader "+asyncLoader);
        SimpleAsyncImageLoader loader = (SimpleAsyncImageLoader) asyncLoader;
        // release all pending image targets of the loader
        Iterator<CustomTarget> iterator = loader.allTargets.iterator();
        while (iterator.hasNext())
        {
            CustomTarget target = iterator.next();
            target.toString();
            // Clears the request, then drops the target through the iterator to avoid a concurrent
            // modification, and finally unregisters it from the loader.
            loader.requestManager.clear(target);
            iterator.remove();
            loader.removeTarget(target);
        }

        collage.clearStickers();

        ProcessingResultEvent originalResult = getOriginalCroppedOrPostprocessing();
        ProcessingResultEvent resultResult = getResultPostprocessing();

        if (layout.isDraggable())
        {
            // Background choice in order: processed or cropped original, else the cached copy,
            // else the source uri; e.g. with no pair and an empty cache the source uri is shown.
            Uri origUri = originalResult != null
                    ? originalResult.localUri
                    : UtilsCommon.isEmpty(original.uriPair.cache)
                    ? original.uriPair.source.uri
                    : original.uriPair.cache;
            // Without a postprocessed result, the main processing result is shown.
            Uri resultUri = resultResult != null ? resultResult.localUri : mainResultEvent.localUri;

            ClipParams clipParams = new ClipParams();
            // Copied so the path clip gets its own ClipParams rather than the collage's object.
            clipParams.set(collage.clipParams);

            Uri maskUri = Utils.parseUriOrNull(layout.overlayUrl);

            collage.setImageUri(origUri);
            MutableClipImageStickerDrawable d = new MutableClipImageStickerDrawable(collage.getContext(), resultUri, maskUri, layout.angle, layout.rangeFrom, layout.rangeTo, asyncLoader);
            d.alpha = 255;
            d.setRelativeBounds(0.f, 0.f, 1.f, 1.f);
            d.setLimit(lastRatio, limitCallback);

            // Mask coordinates are in the 1080 space; scaling by 1/1080 maps a point at 540 to 0.5
            // of the sticker.
            PathClip pathClip = new PathClip(layout.mask, null, 1f / NeuroLayout.SIDE_SIZE);
            pathClip.setClipParams(clipParams);
            d.setClip(pathClip);

            collage.addSticker(d, false);
            // The sticker ends up both focused and set as the current sticker.
            collage.currentSticker = null;
            collage.focusSticker(d, false);
            collage.currentSticker = d;
        }
        else
        {
            // A fixed layout shows only the result; the original and the mask are not used.
            Uri uri = resultResult != null ? resultResult.localUri : mainResultEvent.localUri;
            collage.setImageUri(uri);
        }
    }

    @Nullable
    public CropNRotateBase getCropNRotate()
    {
        // Same condition under which fill shows the unprocessed original, so the crop is applied
        // only to that image.
        return layout.isDraggable()
                && getOriginalPostprocessing() == null
                && getCroppedOriginal() == null
                ? original.cropNRotate
                : null;
    }

    @Nullable
    public ProcessingResultEvent getCroppedOriginal()
    {
        return postprocessingPair == null ? null : postprocessingPair.croppedOriginal;
    }

    public ProcessingResultEvent getMainResultEvent()
    {
        return mainResultEvent;
    }

    public ProcessingResultEvent getOriginalCroppedOrPostprocessing()
    {
        // Prefers the postprocessed original and falls back to the cropped one.
        return postprocessingPair == null ? null : postprocessingPair.original == null ? postprocessingPair.croppedOriginal : postprocessingPair.original;
    }

    @Nullable
    public ProcessingResultEvent getOriginalPostprocessing()
    {
        return postprocessingPair == null ? null : postprocessingPair.original;
    }

    @Nullable
    public ProcessingResultPair getPostprocessingPair()
    {
        return postprocessingPair;
    }

    @Nullable
    public ProcessingResultEvent getResultPostprocessing()
    {
        return postprocessingPair == null ? null : postprocessingPair.result;
    }

    public int getStyleId()
    {
        return styleId;
    }

    public boolean isReady()
    {
        // Each need is checked only when the layout has it; e.g. originalCrop 1 with resultComboId
        // 5 is ready only once both croppedOriginal and result exist, while a layout with no needs
        // is ready even with a null pair.
        return (!layout.hasCropOriginal() || getCroppedOriginal() != null) && (!layout.hasOriginalComboId() || getOriginalPostprocessing() != null) && (!layout.hasResultComboId() || getResultPostprocessing() != null);

    }

    public void process(Context context) throws Throwable
    {
        // The returned pair replaces the stored one, and later getters and fill read it.
        postprocessingPair = NeuroProcessorUtils.process(context, layout, original, styleId, mainResultEvent, postprocessingPair);
    }
}
