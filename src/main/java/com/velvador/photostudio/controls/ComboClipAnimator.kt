/*
 * Runs a sweeping clip animation on the staggered-grid items that are mostly on screen: a divider
 * crosses each item's image, showing the overlay image on one side and the base image on the
 * other, with two label views riding along the divider. startFocusedClips selects visible holders,
 * stops clips that lost focus and starts an image load with a ClipAnimRequesListener for each new
 * one. When the resource arrives, the listener chains animator sets: sweep in, sweep back, then
 * either loop or shrink out. The companion field nextClipTime is shared by all listeners so that
 * clips starting at different moments join a common wave, and stopAll clears it.
 */
package com.velvador.photostudio.controls

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velvador.photostudio.adapters.groups.TypedContentAdapter
import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.utils.SimpleAnimatorListener
import com.velvador.stickers.utils.UtilsCommon
import kotlin.math.abs

/**
 * Keeps the holders whose clip is running between calls to startFocusedClips; stopAll releases
 * every one of them.
 */
class ComboClipAnimator {
    /**
     * Holders whose clip was started and not yet stopped; startFocusedClips keeps, stops or adds
     * entries, and stopAll empties it.
     */
    @JvmField
    var mClipAnimatingItems: ArrayList<TypedContentAdapter.FxDocItemHolder> = ArrayList<TypedContentAdapter.FxDocItemHolder>(2)

    /**
     * Rebuilt on each startFocusedClips call; after the stop loop it holds only the holders that
     * still need a fresh start.
     */
    var focusedItems : ArrayList<TypedContentAdapter.FxDocItemHolder> = ArrayList<TypedContentAdapter.FxDocItemHolder>(2)

    /**
     * Reused on every pass so that measuring allocates no Rect; both rects hold global
     * coordinates, so they compare directly.
     */
    val recyclerRect: Rect = Rect()
    val itemRect: Rect = Rect()

    /**
     * Scratch array for the per-span position queries, recreated only when the span count changes.
     */
    private var spanIndexes: IntArray? = null

    /**
     * Safe to call on every scroll: a holder that is still focused and still animating is left
     * running, so repeated calls do not restart it.
     */
    fun startFocusedClips(layoutManager: StaggeredGridLayoutManager, recyclerView: RecyclerView) {
        if (spanIndexes != null) {
            if (spanIndexes!!.size != layoutManager.spanCount) {
                spanIndexes = IntArray(layoutManager.spanCount)
            }
        }
        else {
            spanIndexes = IntArray(layoutManager.spanCount)
        }

        // A span with no visible item reports -1; such spans are left out of the minimum so the
        // other spans are still handled.
        val minFirstPos: Int? = layoutManager.findFirstVisibleItemPositions(spanIndexes).filter { it >= 0 }.minOrNull()
        // Spans reporting -1 cannot win the maximum while any span has a real position; if every
        // span reports -1, minFirstPos is null and the guard below returns.
        val maxLastPos: Int? = layoutManager.findLastVisibleItemPositions(spanIndexes).maxOrNull()

        // An empty or inverted range means there is nothing to scan.
        if (minFirstPos == null || maxLastPos == null || minFirstPos < 0 || maxLastPos < minFirstPos) {
            ("startFocussed skip illegal range [" + minFirstPos + " " + maxLastPos + "]")
            return
        }

        recyclerView.getGlobalVisibleRect(recyclerRect)
        focusedItems.clear()
        for (i in minFirstPos..maxLastPos) {
            val holder: RecyclerView.ViewHolder? = recyclerView.findViewHolderForAdapterPosition(i)
            if (holder !is TypedContentAdapter.FxDocItemHolder) {
                "startFocussed skip non FxDocItemHolder $i"
                continue
            }

            val itemView = holder.itemView
            // A zero height would divide by zero below, and an item with no visible rect cannot be
            // measured.
            if (itemView.getHeight() <= 0 || !itemView.getGlobalVisibleRect(itemRect)) {
                ("startFocussed skip incorrect rect $i")
                continue
            }

            val visibleFraction: Float
            val bot = itemRect.bottom
            // Items cut at the bottom are measured from their top, the rest from the recycler top.
            // Example: height 400, recycler bottom 1000, item top 800 gives 200/400 = 0.5; an item
            // whose bottom is 100 px below the recycler top gives 0.25.
            if (bot >= recyclerRect.bottom) {
                visibleFraction = Math.min((recyclerRect.bottom - itemRect.top).toFloat() / itemView.getHeight(), 1.0f)
            }
            else {
                visibleFraction = Math.min((bot - recyclerRect.top).toFloat() / itemView.getHeight(), 1.0f)
            }

            // Strictly greater: with the default 0.3, an item exactly 30% visible is not focused.
            if (visibleFraction > minVisibleFraction) {
                focusedItems.add(holder)
            }
        }

        // go to stop animator all, items which not focussed now and remove focussed which have already started from focussedItems
        val animatingIterator = mClipAnimatingItems.iterator()
        // Only holders that are both still focused and still animating survive; each is dropped
        // from focusedItems so it is not started twice.
        while (animatingIterator.hasNext()) {
            val animTarget = animatingIterator.next()
            if (focusedItems.contains(animTarget) && animTarget.isAnimating()) {
                animTarget.bindingAdapterPosition
                focusedItems.remove(animTarget)
                continue
            }

            ("startFocussed goToStopClipAnimator " + animTarget.bindingAdapterPosition)
            // This branch also catches focused holders that stopped animating: they are removed
            // here but stay in focusedItems, so the loop below starts them again.
            animTarget.playStopAnimation()
            animatingIterator.remove()
        }

        // prepare and start first state for focussedItems which not in mClipAnimatingItems
        for (it in focusedItems) {
            it.bindingAdapterPosition
            mClipAnimatingItems.add(it)
            // The old clip is released before a new listener replaces clipListener; clearing the
            // overlay request and then reloading hands the new listener to loadImage, whose
            // resource callback starts the sequence.
            it.releaseClip()
            it.lastBoundId = it.itemId
            it.clipListener = ClipAnimRequesListener(it.collageImage, it.collageOverlay, it.beforeView, it.afterView, it.bindingAdapterPosition)
            it.requestManager?.clear(it.collageOverlay)
            it.loadImage(true, it.clipListener!!)

        }
    }

    fun stopAll() {
        // With nextClipTime at 0, the next clip is at least a cycle past the shared schedule and
        // starts after defaultDelay.
        nextClipTime = 0
        val iter = mClipAnimatingItems.iterator()
        while (iter.hasNext()) {
            iter.next().releaseClip()
        }
        mClipAnimatingItems.clear()
    }

    // share global static time stamp to manage animation after clean, when clips restart
    class ClipAnimRequesListener(
        private val imgCollage: ImageView,
        private val imgCollageOverlay: ImageView,
        private val before: View,
        private val after: View,
        private val adapterPosition: Int,
    ) :
        RequestListener<Any> {

        /**
         * Set by cancelAnimation; every end callback and onResourceReady check it, so a cancelled
         * run never starts another step.
         */
        private var cancelled: Boolean = false

        /**
         * Set by goToStop; read at the end of shiftSet and of each repeat to choose shrinking over
         * looping.
         */
        private var loopDisabled: Boolean = false
        /**
         * The set now running, kept so that cancelAnimation and the repeat loop can reach it.
         */
        var currentClipAnimator: AnimatorSet? = null

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Any>,
            isFirstResource: Boolean,
        ): Boolean {
            // Returning false lets Glide go on with its normal failure handling; no animation is
            // started.
            return false
        }

        override fun onResourceReady(
            resource: Any,
            model: Any,
            target: Target<Any>?,
            dataSource: DataSource,
            isFirstResource: Boolean,
        ): Boolean {
            // A reused or cancelled listener must not animate views that another run now owns.
            if (cancelled || UtilsCommon.isViewDestroyed(imgCollage)) return false

            val imgW: Int = imgCollage.getWidth()
            val imgH: Int = imgCollage.getHeight()
            // Clip rects and pivots come from the measured size, so an unlaid-out view is skipped.
            if (imgW == 0 || imgH == 0) return false

            // Centred pivots make the scale animators grow both images evenly around the middle.
            val pivotX = (imgW / 2).toFloat()
            imgCollage.setPivotX(pivotX)
            imgCollageOverlay.setPivotX(pivotX)
            val pivotY = (imgH / 2).toFloat()
            imgCollage.setPivotY(pivotY)
            imgCollageOverlay.setPivotY(pivotY)

            // The base image is shown whole while the overlay is clipped to a 1×1 rect until the
            // sweep widens it.
            imgCollage.setClipBounds(null)
            imgCollageOverlay.setClipBounds(Rect(0, 0, 1, 1))

            imgCollage.clearAnimation()
            imgCollageOverlay.clearAnimation()

            imgCollage.setAlpha(1f)
            // A short 40 ms fade brings the overlay in without a visible pop.
            imgCollageOverlay.animate().alpha(1f).setDuration(40).start()

            // Labels are made visible but transparent; the alpha animators reveal them.
            after.setAlpha(0f)
            before.setAlpha(0f)

            after.setVisibility(View.VISIBLE)
            before.setVisibility(View.VISIBLE)

            // compute start delay and shared next clip time
            var startDelay = defaultDelay
            // Example with speedFactor 1, so a cycle is 3840 ms: if nextClipTime lies 1000 ms
            // ahead, the delay is 1000; if it lies 1000 ms behind, the delay is 3840 − 1000 =
            // 2840, landing on the next wave; a diff of a cycle or more keeps the 700 ms default.
            // nextClipTime then becomes this clip's start, so items loaded together start in step.
            val currTime = SystemClock.uptimeMillis()
            val diff = currTime - nextClipTime
            val cycle = (cycleDuration * speedFactor).toLong()
            if (diff < 0) {
                // next clip time is still ahead: wait for it
                startDelay = (-diff / speedFactor).toLong()
            } else {
                if (diff < cycle) {
                    // inside the current cycle: wait for its end
                    startDelay = ((cycle - diff) / speedFactor).toLong()
                    // go to start with next wave
                    if (startDelay < 0) startDelay = startDelay + cycleDuration
                }
            }
            // updated static field
            nextClipTime = SystemClock.uptimeMillis() + (startDelay * speedFactor).toLong()

            // Each label is anchored to the edge it leaves from; buildAnimators then moves it by
            // translationX so it tracks the divider.
            val afterLP: FrameLayout.LayoutParams = after.getLayoutParams() as FrameLayout.LayoutParams
            afterLP.gravity = Gravity.BOTTOM or if (reverseDirection) Gravity.LEFT else Gravity.RIGHT
            after.setLayoutParams(afterLP)

            val beforeLP: FrameLayout.LayoutParams = before.getLayoutParams() as FrameLayout.LayoutParams
            beforeLP.gravity = Gravity.BOTTOM or if (reverseDirection) Gravity.RIGHT else Gravity.LEFT
            before.setLayoutParams(beforeLP)

            // build animators
            val shiftSetIn: AnimatorSet = buildAnimators(imgW, imgH, 0f, highRatio, 0)
            // Sequence: shiftSetIn opens from 0 to highRatio after the delay, shiftSet closes to
            // lowRatio, then either repeatSet loops or shiftSetStop shrinks to 0.
            shiftSetIn.setDuration(stepDuration)
            shiftSetIn.setStartDelay(startDelay)
            shiftSetIn.setInterpolator(DecelerateInterpolator(3.0f))

            val shiftSet: AnimatorSet = buildAnimators(imgW, imgH, highRatio, lowRatio, 0)
            shiftSet.setDuration(stepDuration)
            shiftSet.setInterpolator(CustomAccelerateDecelerateInterpolator())

            // The shrink is shorter than a step so that stopping looks prompt.
            val shiftSetStop: AnimatorSet = buildAnimators(imgW, imgH, lowRatio, 0f, 0)
            shiftSetStop.setDuration(shrinkDuration)
            shiftSetStop.setInterpolator(DecelerateInterpolator(2.0f))

            // repeatCount 1 with REVERSE plays lowRatio→highRatio→lowRatio, one full cycleDuration
            // per run.
            val repeatSet: AnimatorSet = buildAnimators(imgW, imgH, lowRatio, highRatio, 1)
            repeatSet.setDuration(stepDuration)
            repeatSet.setInterpolator(CustomAccelerateDecelerateInterpolator())

            shiftSetIn.addListener(object :
                SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                    override fun onEndOrCancel(wasCanceled: Boolean) {
                        // A cancel of any step ends in resetViews instead of going on to the next
                        // step.
                        if (cancelled || wasCanceled) {
                            resetViews(this@ClipAnimRequesListener)
                            return
                        }

                        currentClipAnimator = shiftSet
                        shiftSet.start()
                    }
            })

            shiftSet.addListener(object :
                SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                override fun onEndOrCancel(wasCanceled: Boolean) {
                    if (cancelled || wasCanceled) {
                        resetViews(this@ClipAnimRequesListener)
                        return
                    }
                    // The loop is broken here only after a full close, so the shrink always starts
                    // from lowRatio.
                    if(loopDisabled) {
                        currentClipAnimator = shiftSetStop
                        shiftSetStop.start()
                    } else {
                        currentClipAnimator = repeatSet
                        repeatSet.start()
                    }
                }
            })

            shiftSetStop.addListener(object :
                SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                override fun onEndOrCancel(wasCanceled: Boolean) {
                    // Runs on both end and cancel, so the views are restored either way.
                    resetViews(this@ClipAnimRequesListener)
                }
            })

            repeatSet.addListener(object :
                SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                // The clones reuse this one listener object, so this counter spans the whole loop.
                // Example: with maxRepeatCount 2, the first end clones again and the second end
                // shrinks.
                private var repeatCount = 0

                override fun onEndOrCancel(wasCanceled: Boolean) {
                    // The counter goes up before the checks, so the comparison uses the number of
                    // finished runs.
                    repeatCount++
                    if (cancelled || wasCanceled || repeatCount > maxRepeatCount) {
                        resetViews(this@ClipAnimRequesListener)
                        return
                    }

                    // Stopping here moves on to the shrink instead of resetting, which is why this
                    // check sits after the bound check above.
                    if (loopDisabled || repeatCount == maxRepeatCount) {
                        currentClipAnimator?.removeAllListeners()
                        currentClipAnimator = shiftSetStop
                        shiftSetStop.start()
                        return
                    }

                    // The first time, the set that just ended is repeatSet itself, so stripping
                    // its listeners leaves the clone with none; adding this listener gives each
                    // clone exactly one.
                    currentClipAnimator?.removeAllListeners()
                    currentClipAnimator = repeatSet.clone()
                    currentClipAnimator?.start()
                    currentClipAnimator?.addListener(this)
                }
            })

            // currentClipAnimator is set right after start; cancelAnimation still reaches the set
            // during its start delay.
            shiftSetIn.start()
            currentClipAnimator = shiftSetIn
            // False lets Glide put the resource into its target as usual; the animation runs on
            // top of it.
            return false
        }


        /**
         * Builds one step from ratio from to ratio to of the width, with every child animator
         * sharing repeatCount and the REVERSE mode.
         */
        fun buildAnimators(
            w: Int, h: Int,
            from: Float, to: Float,
            repeatCount: Int
        ): AnimatorSet {
            val imgW = w.toFloat()
            val imgH = h.toFloat()

            // Ratios are fractions of the width measured from the edge the overlay grows from.
            val shiftFrom = imgW * from // ratio from target edge
            val shiftTo = imgW * to

            val r1 = Rect()
            val r2 = Rect()
            val r3 = Rect()
            val r4 = Rect()
            var labelsAlphaFrom = 0f
            var labelsAlphaTo = 0f

            // A 1 dp gap separates the two clips, and the after label is offset by it, so the
            // divider has a visible seam.
            val labelShift = UtilsCommon.dpToPx(1)
            var labelTransFrom = 0f
            var labelTransTo = 0f
            var afterTransFrom = 0f
            var afterTransTo = 0f

            val scaleDelta = 0.1f


            // Overlay grows from the left. Example: w 1000, from 0 to 0.95: overlay clip goes from
            // 1 to 950 px wide, the base clip starts just past it, and the before label moves from
            // −1000 to −50 so that its right edge follows the divider.
            if (reverseDirection) {
                r1.set(0, 0, Math.max(1, shiftFrom.toInt()), imgH.toInt()) // start frame
                r2.set(0, 0, Math.max(1, shiftTo.toInt()), imgH.toInt()) // end frame
                // image clip starts after the overlay clip border
                r3.set(r1.right + labelShift, 0, imgW.toInt(), imgH.toInt())
                r4.set(r2.right + labelShift, 0, imgW.toInt(), imgH.toInt())

                labelTransFrom = shiftFrom - imgW
                labelTransTo = shiftTo - imgW
                afterTransFrom = shiftFrom + labelShift
                afterTransTo = shiftTo + labelShift
                labelsAlphaFrom = from
                labelsAlphaTo = to
            } else {
                // Mirror case: the overlay grows from the right, clamped to leave at least a 1 px
                // strip, and the base image is clipped to the left of it.
                r1.set(Math.min(w - 1, (imgW - shiftFrom).toInt()), 0, w, imgH.toInt()) // start frame
                r2.set(Math.min(w - 1, (imgW - shiftTo).toInt()), 0, w, imgH.toInt())  // end frame
                // image clip ends before the overlay clip border
                r3.set(0, 0, r1.left - labelShift, imgH.toInt())
                r4.set(0, 0, r2.left - labelShift, imgH.toInt())

                labelTransFrom = imgW - shiftFrom
                labelTransTo = imgW - shiftTo
                afterTransFrom = -shiftFrom - labelShift
                afterTransTo = -shiftTo - labelShift
                labelsAlphaFrom = from
                labelsAlphaTo = to
            }

            // Both clip animators share one evaluator, whose Rect takes each frame's value before
            // it is passed to setClipBounds.
            val r5 = RectEvaluator(Rect())
            val clip2Animator: ObjectAnimator =
                ObjectAnimator.ofObject(imgCollage, "clipBounds", r5, r3, r4)
            // Without repeats a step plays once; with 1 it plays forward and then backward.
            clip2Animator.repeatCount = repeatCount
            clip2Animator.repeatMode = ValueAnimator.REVERSE

            val clip3Animator: ObjectAnimator =
                ObjectAnimator.ofObject(imgCollageOverlay, "clipBounds", r5, r1, r2)
            clip3Animator.repeatCount = repeatCount
            clip3Animator.repeatMode = ValueAnimator.REVERSE

            // Scale peaks when a ratio is 0.5 and is 1 at the edges. Example 0 → 0.95: 1.0 → 1.1
            // (sweep wider than half) → 1.01; 0.95 → 0.05 also peaks at 1.1; 0.05 → 0 gives 1.01 →
            // 1.01 → 1.0.
            val scaleMin = 1f + 2 * scaleDelta * (0.5f - abs(0.5f - from))
            val scaleMid = if (abs(to - from) > 0.5f ) 1.1f else scaleMin
            val scaleMax = 1f + 2 * scaleDelta * (0.5f - abs(0.5f - to))
            val scale1Animator =
                ObjectAnimator.ofFloat(imgCollage, View.SCALE_X, scaleMin, scaleMid, scaleMax)
            scale1Animator.repeatCount = repeatCount
            scale1Animator.repeatMode = ValueAnimator.REVERSE

            val scale2Animator =
                ObjectAnimator.ofFloat(imgCollage, View.SCALE_Y, scaleMin, scaleMid, scaleMax)
            scale2Animator.repeatCount = repeatCount
            scale2Animator.repeatMode = ValueAnimator.REVERSE

            val scale3Animator =
                ObjectAnimator.ofFloat(imgCollageOverlay, View.SCALE_X, scaleMin, scaleMid, scaleMax)
            scale3Animator.repeatCount = repeatCount
            scale3Animator.repeatMode = ValueAnimator.REVERSE

            val scale4Animator =
                ObjectAnimator.ofFloat(imgCollageOverlay, View.SCALE_Y, scaleMin, scaleMid, scaleMax)
            scale4Animator.repeatCount = repeatCount
            scale4Animator.repeatMode = ValueAnimator.REVERSE


            // The before label follows the divider from the overlay side, and the after label
            // follows it from the base side, offset by labelShift.
            val trans2Animator =
                ObjectAnimator.ofFloat(before, View.TRANSLATION_X, labelTransFrom, labelTransTo)
            trans2Animator.repeatCount = repeatCount
            trans2Animator.repeatMode = ValueAnimator.REVERSE

            val trans3Animator =
                ObjectAnimator.ofFloat(after, View.TRANSLATION_X, afterTransFrom, afterTransTo)
            trans3Animator.repeatCount = repeatCount
            trans3Animator.repeatMode = ValueAnimator.REVERSE

            // The before label fades in with the overlay ratio, and the after label mostly uses
            // the complement.
            val alpha2Animator =
                ObjectAnimator.ofFloat(before, View.ALPHA, labelsAlphaFrom, labelsAlphaTo)
            alpha2Animator.repeatCount = repeatCount
            alpha2Animator.repeatMode = ValueAnimator.REVERSE

            val alpha3Animator: ObjectAnimator
            // In the opening step the after label stays hidden; in the shrink it drops from 1 to
            // 0; in the middle steps it goes from 1 − from to 1 − to and repeats with the rest.
            if (labelsAlphaFrom == 0f)
                alpha3Animator =
                    ObjectAnimator.ofFloat(after, View.ALPHA, 0f, 0f) // skip it
            else if (labelsAlphaTo == 0f)
                alpha3Animator =
                    ObjectAnimator.ofFloat(after, View.ALPHA, 1f, 0f) // single change to 0f at finish
            else {
                alpha3Animator =
                    ObjectAnimator.ofFloat(
                        after,
                        View.ALPHA,
                        1f - labelsAlphaFrom,
                        1f - labelsAlphaTo
                    )
                alpha3Animator.repeatCount = repeatCount
                alpha3Animator.repeatMode = ValueAnimator.REVERSE
            }

            // The caller's setDuration on this set overrides every child's duration, so each step
            // and each reversal lasts that long.
            val combo = AnimatorSet()
            combo.playTogether(
                clip2Animator, clip3Animator,
                scale1Animator, scale2Animator, scale3Animator, scale4Animator,
                trans3Animator, trans2Animator,
                alpha3Animator, alpha2Animator
            )
            return combo
        }


        /**
         * Lets the running clip finish its current step and then shrink out, instead of looping.
         */
        fun goToStop() {
            // shiftSetIn does not read this flag, so a clip that is still opening runs shiftSet
            // before shrinking.
            loopDisabled = true
        }

        fun cancelAnimation() {
            // Set before the cancel so the end callback that cancel triggers goes to resetViews.
            cancelled = true
            val current = currentClipAnimator
            if (current != null) {
                // A set that never started would give no end callback, so only a started one is
                // cancelled.
                if (current.isStarted) current.cancel()
            }
            currentClipAnimator = null
        }

        companion object {
            /**
             * Puts both images and labels back to their resting state: no clips, overlay hidden
             * and scales back to 1.
             */
            fun resetViews(listener: ClipAnimRequesListener) {
                if (!UtilsCommon.isViewDestroyed(listener.imgCollage)) {
                    listener.after.setVisibility(View.GONE)
                    listener.before.setVisibility(View.GONE)

                    listener.imgCollage.setClipBounds(null)
                    listener.imgCollageOverlay.setAlpha(0f)
                    listener.imgCollageOverlay.setClipBounds(null)

                    listener.imgCollage.setScaleX(1f)
                    listener.imgCollage.setScaleY(1f)
                    listener.imgCollageOverlay.setScaleX(1f)
                    listener.imgCollageOverlay.setScaleY(1f)
                }
            }
        }
    }

    companion object {
        private val TAG = KtUtils.getTag2(ComboClipAnimator::class)

        /**
         * Delay used when no wave is pending or when the last wave is a full cycle old.
         */
        private val defaultDelay: Long = 700  // mSec
        private val stepDuration: Long = 1920 // mSec
        /**
         * A full repeatSet run, forward and back.
         */
        private val cycleDuration: Long = 2 * stepDuration // mSec
        private val shrinkDuration: Long = 500 // mSec

        /**
         * The sweep stops 5% short of each edge while looping, so both images always stay partly
         * visible.
         */
        private val lowRatio = 0.05f
        private val highRatio = 1 - lowRatio

        /**
         * Scales only the wave timing in onResourceReady; step durations do not change.
         */
        @JvmField
        var speedFactor = 1f
        @JvmField
        var maxRepeatCount = Int.MAX_VALUE
        @JvmField
        var reverseDirection = true

        // minimal visible part of an item to start its clip
        @JvmField
        var minVisibleFraction = 0.3f;

        /**
         * Uptime of the latest scheduled clip start, shared by every listener to line up waves.
         */
        @JvmField
        var nextClipTime: Long = 0
    }

    /**
     * A seventh-power ease-in-out: the divider barely moves near both ends and does most of its
     * travel around the middle of each step.
     */
    internal class CustomAccelerateDecelerateInterpolator :
        Interpolator {
        override fun getInterpolation(input: Float): Float {
            // Example: input 0.25 gives 0.5 × 0.5⁷ ≈ 0.004, input 0.5 gives 0.5, and input 1 gives
            // 1.
            val x: Float = 2 * input
            return if (x < 1) {
                0.5f * x * x * x * x * x * x * x
            } else {
                0.5f * (x - 2) * (x - 2) * (x - 2) * (x - 2) * (x - 2) * (x - 2) * (x - 2) + 1
            }
        }
    }
}
