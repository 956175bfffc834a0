/*
 * Loads the image behind a sticker or background URI with Glide and hands the result to an
 * OnLoaded listener. loadImage picks a branch by URI kind: patterns, colours, the default
 * background, frames, GIFs, and any other URI as a bitmap. Pattern, colour and default results are
 * sized with fitDrawableToScreen. Each asynchronous request goes through a CustomTarget that is
 * registered with addTarget and dropped with removeTarget when it finishes, fails or is cleared.
 * onLoadingStateChanged therefore reports when the first request starts and when the last one
 * ends. Subclasses supply the context and collage view, and may override the sizing, cache-key and
 * callback hooks.
 */
package com.velvador.stickers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.PatternDrawable;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersBackground;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.frames.FrameSource;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;

public abstract class SimpleAsyncImageLoader implements IAsyncImageLoader {

	public static final String logTag = UtilsCommon.makeLogTag(SimpleAsyncImageLoader.class.getSimpleName());
	/**
	 * RESOURCE stores the decoded, transformed bitmap rather than the source bytes, so a repeat
	 * load at the same size and transformations skips decoding.
	 */
	public static final DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.RESOURCE;
	/**
	 * Computed on the first getImageSize call and shared by every instance afterwards.
	 */
	public static Integer cachedImageSize;
	
	public final RequestManager requestManager;	
	/**
	 * Every target ever passed to addTarget; removeTarget leaves this list alone.
	 */
	public ArrayList<CustomTarget> allTargets = new ArrayList<CustomTarget>();
	/**
	 * Requests still in flight; going from empty to non-empty and back drives
	 * onLoadingStateChanged.
	 */
	public ArrayList<CustomTarget> activeTargets = new ArrayList<CustomTarget>();
	
	public SimpleAsyncImageLoader(RequestManager requestManager) {
		this.requestManager = requestManager;
	}
	
	/**
	 * Scales the display's long side by a factor chosen from the memory class. For example, a
	 * memory class of 96 gives 0.7, so a 1920 long side yields 1344. If reading the memory class
	 * throws, the factor stays 0.5.
	 */
	public static int getImageSize(Context context) {
		if(cachedImageSize == null) {
			float gf = 0.5f;
			try {
				int memoryClass = UtilsCommon.getMemoryClass(context);
				if(memoryClass <= 32)
					gf = 0.5f;
				else if(memoryClass <= 64)
					gf = 0.55f;
				else if(memoryClass <= 128)
					gf = 0.7f;
				else
					gf = 1f;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Cached once, so later display or memory changes do not alter the size.
			cachedImageSize = (int)(DisplayDimension.longSide * gf);
		}
		return cachedImageSize;
	}
	
	public abstract Context getContext2();
	public abstract CollageView getCollageView();
	/**
	 * Hook passed to StickersBackground for the default background; 0 unless overridden.
	 */
	public int getOffset() { 
		return 0; 
	}	
	/**
	 * Multiplier on the screen size used when sizing pattern, colour and default drawables.
	 */
	public float getViewScale() {
		return 1f;
	}	
	/**
	 * Glide signature used to key cached images; returning null skips the signature.
	 */
	public Key getCacheKey(Uri imgUri) {
		return GlideUtils.getSignature(imgUri);
	}	
	/**
	 * Width-to-height ratio that fitDrawableToScreen fits drawables to; 1 gives a square.
	 */
	public float getScaleFactor() {
		return 1f;
	}	
	
	/**
	 * Applied to bitmap loads only; returning null applies no transformation.
	 */
	public BitmapTransformation[] getTransformations(Context context, StickerDrawable sticker) {
		return new BitmapTransformation[] { 
			new GlideUtils.FitCenterOnlyDownscale()
		};
	}	
	
	// public methods	
	
	@Override
	public void loadImage(final Uri imgUri, final StickerDrawable sticker, final OnLoaded listener) {
		final Context context = getContext2();
		// Pattern URIs name a drawable resource in their host, which is decoded and tiled.
		if(UriHelper.isPatternUri(imgUri)) {
			// patterns
			final String patternName = imgUri.getHost();
			// Throws Resources.NotFoundException when no drawable has that name.
			final int patternId = Utils.getDrawableResId(context, patternName);
			CustomTarget iTarget;
			// Integer.MIN_VALUE is Glide's original-size marker, so the resource is not resized to
			// the target.
			iTarget = new CustomTarget(Integer.MIN_VALUE, Integer.MIN_VALUE) {
				@Override
				public void onLoadFailed(Drawable errorDrawable) {
					removeTarget(this);
				}
				@Override
				public void onLoadCleared(Drawable placeholder) {
					listener.onPlaceholder(imgUri, placeholder);
					removeTarget(this);
				}					
				@Override
				public void onResourceReady(Object resource, Transition transition) {
					Bitmap bitmap = (Bitmap)resource;
					PatternDrawable patternDrawable = null;
					BitmapDrawable bd = new BitmapDrawable(getContext2().getResources(), bitmap);
					// REPEAT tiles the bitmap across whatever bounds fitDrawableToScreen sets,
					// instead of stretching it.
					bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					patternDrawable = new PatternDrawable(patternName, bd);
					
					fitDrawableToScreen(getCollageView(), patternDrawable, getViewScale());
					listener.onDrawableLoaded(imgUri, patternDrawable);
					getCollageView().invalidate();
					removeTarget(this);
				}
			};
			// Registered before into() because a memory-cache hit can call onResourceReady during
			// into(). Registering later would leave the target stuck in activeTargets.
			addTarget(iTarget);
			RequestBuilder<Bitmap> builder = requestManager.asBitmap().load(patternId);
			builder.into(iTarget);
		}
		else if(UriHelper.isColorUri(imgUri)) {			
			try {
				Drawable bitmapDrawable = RemoteResources.getColorDrawable(context, imgUri);
				fitDrawableToScreen(getCollageView(), bitmapDrawable, getViewScale());
				listener.onDrawableLoaded(imgUri, bitmapDrawable);
				getCollageView().invalidate();
			}
			catch (Exception e) {
				e.printStackTrace();
				Utils.showToast(context, R.string.error_no_image, ToastType.ERROR);
			}
		}					
		else if(UriHelper.defaultUri.equals(imgUri)) {						
			// The provider lets the background read the collage view lazily rather than at
			// construction time.
			BitmapDrawable baseDrawable = new StickersBackground(new StickersBackground.CollageStickersProvider() {
				@Override
				public CollageView getCollage() {
					return SimpleAsyncImageLoader.this.getCollageView();
				}
			}, getOffset());
            baseDrawable.setGravity(Gravity.FILL);
			
			fitDrawableToScreen(getCollageView(), baseDrawable, getViewScale());
			listener.onDrawableLoaded(imgUri, baseDrawable);
			getCollageView().invalidate();
		}
		else if(FrameSource.isFrameUri(imgUri)) {			
			try {
				CustomTarget target = new CustomTarget(Integer.MIN_VALUE, Integer.MIN_VALUE) {
					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						removeTarget(this);
					}															
					@Override
					public void onLoadCleared(Drawable placeholder) {
						listener.onPlaceholder(imgUri, placeholder);
						removeTarget(this);
					}										
					@Override
					public void onResourceReady(Object resource, Transition transition) {
						Bitmap res = (Bitmap)resource;
						// The view is redrawn only when the listener reports that it used the
						// frame.
						if(listener.onFrameLoaded(imgUri, res))
							getCollageView().invalidate();
						removeTarget(this);
					}
				};
				addTarget(target);
				RequestBuilder<Bitmap> builder = requestManager.asBitmap().load(imgUri);
				builder.into(target);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}					
		else if(AppHelpers.isGifExtension(AppHelpers.getExtension(imgUri))) {
			// Gif
			Uri fileUri = null;
			try {
				fileUri = UriHelper.resolveStickerUri(context, imgUri);
				final Uri resolvedUri = fileUri;						
				CustomTarget target = null;
				target = new CustomTarget(Integer.MIN_VALUE, Integer.MIN_VALUE) {
					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						// The outer method is named explicitly because this target also has an
						// onLoadFailed.
						SimpleAsyncImageLoader.this.onLoadFailed(resolvedUri, sticker, null);
						removeTarget(this);
					}	
					@Override
					public void onStart() {						
					}
					@Override
					public void onLoadCleared(Drawable placeholder) {
						listener.onPlaceholder(imgUri, placeholder);
						removeTarget(this);						
					}					
					@Override
					public void onResourceReady(Object resource, Transition transition) {
						GifDrawable resource_GifDrawable = (GifDrawable)resource;
						listener.onDrawableLoaded(imgUri, resource_GifDrawable);
						// Started after the listener has it so the animation begins once it is in
						// place.
						resource_GifDrawable.start();
						getCollageView().invalidate();									
						onLoadSucceeded(resolvedUri, sticker);
						removeTarget(this);
					}
				};
				addTarget(target);
				
				BaseRequestOptions r = requestManager
					.as(GifDrawable.class)
					.load(fileUri)
					.diskCacheStrategy((UtilsCommon.shouldCacheSource(fileUri) ? DiskCacheStrategy.DATA : DiskCacheStrategy.NONE));
				Key sig = getCacheKey(fileUri);
				if(sig != null) {
					r.signature(sig);
				}
				r = r.error(R.drawable.stckr_ic_image_corrupted);
				RequestBuilder<GifDrawable> builder = (RequestBuilder<GifDrawable>)r;
				builder.into(target);
			} 
			catch (Exception e) {							
				e.printStackTrace();
				// Reports the resolved URI if resolution succeeded, otherwise the URI as given.
				onLoadFailed(fileUri != null ? fileUri : imgUri, sticker, e);
			}
		}
		else {
			// bitmap
			Uri fileUri = null;
			try {
				fileUri = UriHelper.resolveStickerUri(context, imgUri);
				final Uri resolvedUri = fileUri;				
				CustomTarget target = null;
				target = new CustomTarget(Integer.MIN_VALUE, Integer.MIN_VALUE) {
					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						SimpleAsyncImageLoader.this.onLoadFailed(resolvedUri, sticker, null);
						removeTarget(this);
					}				
					@Override
					public void onLoadCleared(Drawable placeholder) {
						listener.onPlaceholder(imgUri, placeholder);
						removeTarget(this);						
					}					
					@Override
					public void onResourceReady(Object resource, Transition transition) {
						Bitmap resource_Bitmap = (Bitmap)resource;							
						listener.onBitmapLoaded(imgUri, resource_Bitmap);
						getCollageView().invalidate();								
						onLoadSucceeded(resolvedUri, sticker);
						removeTarget(this);
					}
				};
				addTarget(target);
				// Caps decoding at the memory-based size, for example 1344 px, so large photos are
				// downscaled.
				int imageSize = getImageSize(context);
				RequestBuilder<Bitmap> builder = GlideUtils
					.loadBitmap(requestManager, fileUri)
					.apply(UtilsCommon.getDecodeFormat(context))
					.diskCacheStrategy(diskCacheStrategy)
					.useAnimationPool(false)
					.override(imageSize);
				
				BitmapTransformation[] transformations = getTransformations(context, sticker);
				if(transformations != null) {
					builder.transform(transformations);
				}
				Key sig = getCacheKey(fileUri);
				if(sig != null) {
					builder.signature(sig);
				}				
				builder = builder.error(R.drawable.stckr_ic_image_corrupted);
				builder.into(target);
			} 
			catch (Exception e) {							
				e.printStackTrace();
				onLoadFailed(fileUri != null ? fileUri : imgUri, sticker, e);
			}			
		}
	}			
	/**
	 * Hook called with true when the first request starts and false when the last one finishes;
	 * empty by default.
	 */
	public void onLoadingStateChanged(boolean loading) {
		
	}
	
	/**
	 * Hook for failed sticker loads; the exception is null when Glide reports the failure.
	 */
	public void onLoadFailed(Uri uri, StickerDrawable drawable, Exception e) {
		
	}

	public void onLoadSucceeded(Uri uri, StickerDrawable drawable) {
		
	}	
	
	/**
	 * The state change fires before the add, so it happens only on the empty-to-busy transition.
	 */
	public void addTarget(CustomTarget target) {
		allTargets.add(target);
		if(activeTargets.isEmpty()) {
			onLoadingStateChanged(true);
		}
		activeTargets.add(target);
	}	
	
	/** The largest side an image is loaded at: twice the usual size, at most 4096. */
	public static int getMaxImageSize(Context context) {
		// For example, a 1344 size gives 2688, and a 2200 size is capped to 4096.
		return Math.min(4096, getImageSize(context) * 2);
	}

	/**
	 * remove returns false for an unknown target, so a second finish or clear of the same target
	 * cannot fire the idle callback again.
	 */
	public void removeTarget(CustomTarget target) {
		if(activeTargets.remove(target)) {
			if(activeTargets.isEmpty()) {
				onLoadingStateChanged(false);
			}
		}
	}
	
	/**
	 * Takes the screen rectangle for the current orientation, scales it, then shrinks one side to
	 * match getScaleFactor's ratio. For example, a portrait 1080×1920 screen at scale 1 with ratio
	 * 1 gives t=1080 ≤ 1920, so the bounds are 1080×1080. With ratio 2 the bounds are 1080×540.
	 */
	public final float fitDrawableToScreen(StickersImageView v, Drawable drawable, float scale) {
		float sf = getScaleFactor();
		int w = 0, h = 0;
		boolean isLandscape = v.getContext().getResources().getBoolean(R.bool.landscape);
		if(isLandscape) {
			w = DisplayDimension.longSide;
			h = DisplayDimension.shortSide;
		}
		else {
			h = DisplayDimension.longSide;
			w = DisplayDimension.shortSide;
		}
		w = (int)(w * scale);
		h = (int)(h * scale);
		
			
		int t = (int)(w/sf);
		// When the width implies a height taller than the screen, the width is reduced instead,
		// keeping the drawable inside the rectangle.
		if(t > h) 
			w = (int)(h * sf);
		else 
			h = t;		
		
		drawable.setBounds(0, 0, w, h);
		v.setImageDrawable(drawable);
		return sf;
	}	
}
