/*
 * Holds static helpers shared by the sticker code. They cover thread-interrupt checks, float-exact
 * rectangle comparison, colour luminance, memory-based limits on stickers and cache items, point
 * interpolation, and toasts. Toasts pass through a shared ToastInspector that suppresses a repeat
 * of the same message within its display time.
 */
package com.velvador.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import unnamed.StringUtils;

public class Utils extends UtilsCommon {

	public static ToastInspector toastInspector = new ToastInspector();
				
	public static Uri getStickerProviderUri(String item) {
		return Uri.parse("content://com.velvador.stickers/" + item);
	}		
	
	public static void checkCurrentThreadInterrupted() throws InterruptedException {
		checkThreadInterrupted(Thread.currentThread());
	}		
	
	/**
	 * Lets long work stop cooperatively by throwing InterruptedException; a null thread never
	 * throws.
	 */
	public static void checkThreadInterrupted(Thread thread) throws InterruptedException {
		if(thread != null && thread.isInterrupted()) {
			throw new InterruptedException();
		}
	}		
	
	/**
	 * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
	 */
	public static boolean rectsEqual(RectF a, RectF b) {
	    if(a == b) {
	        return true;
	    }
	    if(a == null || b == null) {
	        return false;
	    }
	    return Float.compare(a.left, b.left) == 0
	            && Float.compare(a.top, b.top) == 0
	            && Float.compare(a.right, b.right) == 0
	            && Float.compare(a.bottom, b.bottom) == 0;
	}			
	
	/**
	 * Uses the Rec. 601 luma weights scaled to 0..1 and inverted: white gives 0 and black gives 1.
	 */
	public static double getInverseLuminance(int color) {
		double res = 0.299 * Color.red(color) + 
					 0.587 * Color.green(color) + 
					 0.114 * Color.blue(color);
		return 1 - res / 255;		
	}
	
	/** The weighted brightness on a 0..1 scale: white gives 1, black 0. */
	public static double getBrightness(int color) {
		return 1 - getInverseLuminance(color);
	}

	/**
	 * How many image stickers one collage may hold, by the memory the app may use: 8 below a
	 * 128 MB memory class, 12 below 256 MB, 20 above.
	 */
	public static int getMaxStickers(Context ctx) {
		final int memoryClass = UtilsCommon.getMemoryClass(ctx);
		return memoryClass < 128 ? 8 : memoryClass < 256 ? 12 : 20;
	}

	/**
	 * getIdentifier returns 0 for an unknown name, which is turned into an exception here.
	 */
	public static int getDrawableResId(Context ctx, String name) throws Resources.NotFoundException {
        int resId = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        if(resId == 0) {
            throw new Resources.NotFoundException(name);
        }
        return resId;
	}	
	
	/**
	 * For example, a memory class of 96 gives 10 items. A failed memory-class read keeps 3.
	 */
	public static int getMaxCacheItems(Context ctx) throws OutOfMemoryError {		
		int si = 3;
		try {
			int memoryClass = UtilsCommon.getMemoryClass(ctx);
			if(memoryClass <= 32)
				si = 3;
			else if(memoryClass <= 64)
				si = 5;
			else if(memoryClass <= 128)
				si = 10;
			else 
				si = 20;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return si;		
	}				
	
	public static PointF lerpPoint(PointF from, PointF to, float f, PointF out) {
		float oldX = from.x;
		float x = StringUtils.interpolate(to.x, oldX, f, oldX);
		float oldY = from.y;
		// Linear interpolation: f=0 gives from.y and f=1 gives to.y.
		float y = oldY + (to.y - oldY) * f;
		
		out.set(x, y);
		return out;
	}	
	
	/**
	 * The fraction moved is capped at 0.5, so the point never passes the midpoint. For example, a
	 * distance of 10 and moveBy of 3 gives f=0.3, while a moveBy of 8 is capped at 0.5.
	 */
	public static PointF moveTowardPoint(PointF start, PointF end, float moveBy, PointF output) {
		float xLength = end.x - start.x;
		float yLength = end.y - start.y;
		float magnitude = (float)Math.sqrt((yLength * yLength) + (xLength * xLength));

		float f = Math.min(0.5f, moveBy / magnitude);
		lerpPoint(start, end, f, output);
		return output;
	}	
	
	// toast utils
	
	public static boolean showToast(Context context, int textResId, ToastType toastType) {		
		int resId = textResId;
		// Text is passed as null, so repeats are matched by resource id alone.
		if(Utils.toastInspector.shouldShow(resId, null, toastType.isShort)) {
			ToastUtils.makeToast(context, context.getString(resId), toastType).show();
			return true;
		}
		return false;
	}
	
	public static class ToastInspector {
		public long lastShownNanos;
		public long durationNanos;
		public int lastId;
		public String lastText;
		
		/**
		 * Suppresses a call only while the previous toast's window is still open and both the text
		 * and id match. A null text or an id of -1 matches anything.
		 */
		public final boolean shouldShow(int id, String text, boolean isShort) {
			long currentTime = System.nanoTime();
			if(currentTime - lastShownNanos <= this.durationNanos) {
				if((text == null || text.equals(lastText)) && (id == -1 || id == lastId)) {
					return false;
				}
			}
			this.lastShownNanos = System.nanoTime();
			// 1,000,000 ns per ms gives a window of 1 s for short toasts and 2 s for long ones;
			// 2e9 still fits in an int.
			this.durationNanos = 1000000 * (isShort ? 1000 : 2000);
			this.lastId = id;
			this.lastText = text;
			return true;
		}
	}
}
