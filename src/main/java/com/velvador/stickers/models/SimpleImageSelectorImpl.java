/*
 * Keeps a list of chosen image Uris up to a remaining capacity and notifies an optional callback
 * after every change. toggleImageUri deselects a Uri already chosen and otherwise adds it, unless
 * the capacity is reached; in that case maxImageStickers shows a toast, logs an analytics event
 * and the Uri stays out.
 */
package com.velvador.stickers.models;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;

public class SimpleImageSelectorImpl implements ImageSelector {

	public interface Callback {
		void onSelectedImagesChanged();
	}

	private final int mMaxImages;

	public SimpleImageSelectorImpl(Context context, int existingImages, int maxImages,
			SimpleImageSelectorImpl.Callback callback) {
		mContext = context;
		// Capacity left after images already present: maxImages 10 with 3 existing allows 7 more.
		mMaxImages = maxImages - existingImages;
		setCallback(callback);
	}

	public SimpleImageSelectorImpl(Context context, int existingImages, SimpleImageSelectorImpl.Callback callback) {
		// Takes the limit from Utils.getMaxCacheItems.
		this(context, existingImages, Utils.getMaxCacheItems(context), callback);
	}

	public SimpleImageSelectorImpl(Context context, SimpleImageSelectorImpl.Callback callback) {
		this(context, 0, callback);
	}

	private Context mContext;

	public Callback getCallback() {
		return mCallback;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	private Callback mCallback;

	public int getCount() {
		return mSelectedImages.size();
	}

	public int getLimitTextRes() {
		return R.string.error_max_stickers_reached;
	}

	@Override
	public ArrayList<Uri> getSelectedImages() {
		// Returns the held list itself, so changes made by the caller alter the selection and the
		// count.
		return mSelectedImages;
	}

	@Override
	public boolean isSelectedImage(Uri uri) {
		return mSelectedImages.contains(uri);
	}

	@Override
	public boolean maxImageStickers() {
		if(mSelectedImages.size() >= mMaxImages) {
			Utils.showToast(mContext, getLimitTextRes(), ToastType.MESSAGE);
			AppHelpers.getStickerAnalyticsTracker(mContext)
					.trackEvent(mContext, "max_image_stickers_reached", EventParams.builder().putObject(
							"mMaxImages", Integer.toString(mMaxImages)).getParams());
			return true;
		}
		return false;
	}

	@Override
	public void onCaptureImage() {

	}

	public void setSelectedImages(ArrayList<Uri> selectedImages) {
		// Stores the given list itself rather than a copy of it.
		mSelectedImages = selectedImages;

		if(mCallback != null) {
			mCallback.onSelectedImagesChanged();
		}
	}

	@Override
	public boolean toggleImageUri(Uri uri) {
		boolean selected = false;

		// maxImageStickers runs only when the Uri was not removed, so deselecting never shows the
		// limit toast.
		if(mSelectedImages.remove(uri) || maxImageStickers()) {
			selected = false;
		} else {
			mSelectedImages.add(uri);
			selected = true;
		}

		// Fires even when the limit stopped the Uri from being added.
		if(mCallback != null) {
			mCallback.onSelectedImagesChanged();
		}

		return selected;
	}

	private ArrayList<Uri> mSelectedImages = new ArrayList<>();
}
