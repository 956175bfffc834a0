package com.velvador.stickers.utils;

import android.animation.Animator;

/**
 * An AnimatorListener with empty callbacks, so subclasses override only what they need.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	/**
	 * Reports the end of an animation once, whether it ran to its end or was cancelled. A cancel is
	 * followed by an end call; only that end is reported, with wasCanceled true.
	 */
	public abstract static class EndOrCancelAnimatorListener extends SimpleAnimatorListener {
		private boolean canceled;

		@Override
		public void onAnimationStart(Animator animation) {
			canceled = false;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			canceled = true;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			onEndOrCancel(canceled);
		}

		/** The animation is over; wasCanceled tells whether it was cancelled. */
		public void onEndOrCancel(boolean wasCanceled) {
		}
	}
}
