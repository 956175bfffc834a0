/*
 * No-op implementation of every sticker state callback, so a subclass overrides only the events it
 * needs. onStickerTouch returns false, which does not claim the touch event.
 */
package com.velvador.stickers.utils;

import android.view.MotionEvent;

import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;

public class SimpleStickerStateChangeListener implements StickersImageView.OnStickerStateChangeListener {
	
	@Override
	public void onStickerAdded(StickerDrawable sticker) {
	
	}

	@Override
	public void onStickerClicked(StickerDrawable sticker) {
	
	}

	@Override
	public void onStickerDoubleTapped(StickerDrawable sticker) {
		
	}

	@Override
	public void onCanvasTapped() {
		
	}

	@Override
	public void onStickerRemoved(StickerDrawable sticker) {
		
	}

	@Override
	public void onStickersCleared() {
		
	}

	@Override
	public void onStickerVisibilityChanged(StickerDrawable sticker, boolean visible) {
	
	}

	@Override
	public boolean onStickerTouch(MotionEvent event) {
		return false;
	}
	@Override
	public void onStickerFocusChanged(StickerDrawable sticker, boolean hasFocus) {
		
	}
	
}
