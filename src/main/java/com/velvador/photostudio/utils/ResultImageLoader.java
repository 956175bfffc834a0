/*
 * Sets up the shared async image loader to show a result in a CollageView, with a fixed scale of
 * 1, an offset of 200 and one Glide cache key for every image. A failed load shows an error toast
 * and closes the hosting activity; a successful load needs no extra work.
 */
package com.velvador.photostudio.utils;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.toast.ToastType;

public class ResultImageLoader extends SimpleAsyncImageLoader {
	public final ToolbarFragment fragment;
	public final CollageView collageView;
	public final String cacheKey;

	public ResultImageLoader(ToolbarFragment fragment, final CollageView collageView, final String cacheKey) {
		// Glide.with(fragment) ties the loader's requests to the fragment's lifecycle.
		super(Glide.with(fragment));
		this.fragment = fragment;
		this.collageView = collageView;
		this.cacheKey = cacheKey;
	}

	@Override
	public float getScaleFactor() {
		return 1f;
	}

	@Override
	public int getOffset() {
		return 200;
	}

	@Override
	public CollageView getCollageView() {
		return collageView;
	}

	@Override
	public Context getContext2() {
		return fragment.getContext();
	}

	@Override
	public float getViewScale() {
		return 1f;
	}

	@Override
	public Key getCacheKey(final Uri uri) {
		// The uri is ignored, so every image shares the same ObjectKey; a null cacheKey supplies
		// no key at all.
		return cacheKey == null ? null : new ObjectKey(cacheKey);
	}

	@Override
	public void onLoadSucceeded(final Uri imageUri, final StickerDrawable drawable) {

	}

	@Override
	public void onLoadFailed(final Uri imageUri, final StickerDrawable drawable, final Exception e) {
		// Returns early when Utils reports the fragment unavailable, because requireActivity
		// throws when no activity is attached.
		if (Utils.isFragmentUnavailable(fragment)) return;

		Utils.showToast(getContext2(), R.string.error_no_image, ToastType.ERROR);
		fragment.requireActivity().finish();
	}
}
