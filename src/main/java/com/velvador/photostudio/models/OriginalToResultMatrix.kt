/*
 * Builds and carries a perspective mapping from an original photo onto a processed result image.
 * fromMetadata reads a <METADATA> block from the result file and takes four points from its
 * <CORNERS> tag, and solve turns them into a 3x3 homography from the original's pixel corners.
 * getClipRect maps the original's bounds, cropped or not, through that homography and uses
 * biggestInternalRect to find an axis-aligned part of the result that lies inside them. The
 * outcome is packed into an OriginalToResultMatrix, a Parcelable that is passed in a Bundle under
 * EXTRA and read back with getFrom.
 */
package com.velvador.photostudio.models

import Jama.Matrix
import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.velvador.photo.opeapi.ImageProcessModel
import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.services.processing.ProcessorStateData
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.glide.GlideUtils
import com.velvador.stickers.models.PolygonSupport
import com.velvador.stickers.models.Size
import com.velvador.stickers.utils.UtilsCommon
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Arrays

/**
 * resultCrop is the covered part of the result as fractions of resultW x resultH, or null when the
 * mapped original covers the whole inset result. originalCrop is a crop as fractions of originalW
 * x originalH, or null. matrix holds nine row-major floats in the layout that
 * android.graphics.Matrix.setValues takes, and its last value is 1.
 */
class OriginalToResultMatrix(
    val resultCrop: RectF?,
    val resultW: Int,
    val resultH: Int,
    val originalCrop: RectF?,
    val originalW: Int,
    val originalH: Int,
    val matrix: FloatArray
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares matrix by content with Arrays.equals, because FloatArray equality is by reference;
     * the two RectF crops compare by their coordinates.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OriginalToResultMatrix

        if (resultCrop != other.resultCrop) return false
        if (resultW != other.resultW) return false
        if (resultH != other.resultH) return false
        if (originalCrop != other.originalCrop) return false
        if (originalW != other.originalW) return false
        if (originalH != other.originalH) return false
        if (!Arrays.equals(matrix, other.matrix)) return false

        return true
    }

    /**
     * Mixes the fields with the usual 31 multiplier and hashes matrix by content so that it agrees
     * with equals; a null crop contributes 0.
     */
    override fun hashCode(): Int {
        var result = resultCrop?.hashCode() ?: 0
        result = 31 * result + resultW
        result = 31 * result + resultH
        result = 31 * result + (originalCrop?.hashCode() ?: 0)
        result = 31 * result + originalW
        result = 31 * result + originalH
        result = 31 * result + Arrays.hashCode(matrix)
        return result
    }


    /**
     * Writes the fields in exactly the order createFromParcel reads them, so changing one order
     * without the other corrupts every read. A null crop is written as a null Parcelable and reads
     * back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(resultCrop, flags)
        parcel.writeInt(resultW)
        parcel.writeInt(resultH)
        parcel.writeParcelable(originalCrop, flags)
        parcel.writeInt(originalW)
        parcel.writeInt(originalH)
        parcel.writeFloatArray(matrix)
    }

    companion object {
        /**
         * Returns null both for a null bundle and for a bundle that lacks EXTRA.
         */
        @JvmStatic
        fun getFrom(bundle: Bundle?): OriginalToResultMatrix? {
            return if (bundle?.containsKey(EXTRA) == true) bundle.getParcelable(EXTRA) else null
        }

        const val EXTRA = "corners_matrix"

        val TAG = KtUtils.getTag2(OriginalToResultMatrix::class)

        private const val METADATA = "<METADATA>"
        private const val METADATA_END = "</METADATA>"
        private const val CORNERS = "<CORNERS>"
        private const val CORNERS_END = "</CORNERS>"


        // Shrinks the rect at each corner lying outside the polygon until all corners are inside
        private fun biggestInternalRect(polygonSupport: PolygonSupport, rectF: RectF, dx: Float, dy: Float): RectF {
            // Each corner is tested separately, so only the sides touching a failing corner move.
            // A side shared by two failing corners moves twice per pass; for example, left grows
            // by 2*dx when both left corners are outside.
            val containsTopLeft = polygonSupport.contains(rectF.left, rectF.top)
            val containsTopRight = polygonSupport.contains(rectF.right, rectF.top)
            val containsBottomRight = polygonSupport.contains(rectF.right, rectF.bottom)
            val containsBottomLeft = polygonSupport.contains(rectF.left, rectF.bottom)
            val allInside = containsTopLeft && containsTopRight && containsBottomRight && containsBottomLeft
            // Stops once every corner is inside or either side is 10 or less, so a small rect may
            // still reach outside the polygon. Each pass mutates rectF itself and recurses on the
            // same instance.
            if (!allInside && rectF.width() > 10 && rectF.height() > 10) {
                if (!containsTopLeft) {
                    rectF.left += dx
                    rectF.top += dy
                }
                if (!containsTopRight) {
                    rectF.right -= dx
                    rectF.top += dy
                }
                if (!containsBottomRight) {
                    rectF.right -= dx
                    rectF.bottom -= dy
                }
                if (!containsBottomLeft) {
                    rectF.left += dx
                    rectF.bottom -= dy
                }
                return biggestInternalRect(polygonSupport, rectF, dx, dy)
            }
            return rectF
        }

        /**
         * Returns null on any failure: every exception below lands in the catch and is logged,
         * including a failed check, a missing tag, a bad number or an error from solve. dstSize is
         * the result size in pixels and is used for both the clip bounds and resultW/resultH.
         */
        @JvmStatic
        fun fromMetadata(context: Context, resultUri: Uri, dstSize: Size, data: ProcessorStateData): OriginalToResultMatrix? {
            try {
                val originalUri: SizedImageUri
                val originalCrop: RectF?
                val serverModel: ImageProcessModel = data.remoteImageModels[0]
                val fixedSteps = data.compositionSteps
                // Steps from processorSteps come first and compositionSteps are appended. Only
                // each step's first content is checked, and check throws when that content is
                // present, is not the result and is fixed.
                val allSteps = data.processorSteps.mapTo(ArrayList<CompositionStep?>()) { it.compositionStep }
                if (!UtilsCommon.isEmpty(fixedSteps)) allSteps.addAll(fixedSteps!!)
                for (step in allSteps) {
                    val firstSrc = step?.contents?.firstOrNull()
                    val isFixed = firstSrc == null || firstSrc.isResult() || !firstSrc.isFixed()
                    check(isFixed) { "Fixed first src ${firstSrc?.uriPair?.remote}" }
                }
                val buffer = StringBuilder(1000)
                // Opens resultUri.path directly as a file path, so the URI has to name a local
                // file.
                FileInputStream(resultUri.path).use { `is` ->
                    InputStreamReader(`is`).use { isr ->
                        BufferedReader(isr).use { br ->
                            // Collects the text from <METADATA> to </METADATA>, which may span several lines
                            var foundMetadataTag = false
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                // Until the opening tag is seen, lines without it are skipped and
                                // from points at the tag. After that, each line is taken from
                                // index 0.
                                var from = 0
                                if (!foundMetadataTag) {
                                    from = line!!.indexOf(METADATA)
                                    if (from < 0) continue
                                }
                                // The cut ends just after </METADATA> when the line holds it, and
                                // that also ends the loop. Otherwise the rest of the line is kept
                                // and a newline joins it to the next one, so a missing closing tag
                                // reads on to the end of the file.
                                var to = line!!.indexOf(METADATA_END)
                                val subStr = line!!.substring(from, if (to < 0) line!!.length else to + METADATA_END.length)
                                buffer.append(subStr)
                                if (to >= 0) break
                                buffer.append("\n")
                                foundMetadataTag = true
                            }
                        }
                    }
                }
                // An empty buffer means no line held <METADATA>.
                if (buffer.isEmpty()) throw IllegalStateException("No METADATA tag")
                val metadata = buffer.toString().trim { it <= ' ' }
                val cornersHex = getTag(metadata, CORNERS, CORNERS_END)
                if (TextUtils.isEmpty(cornersHex)) throw IllegalStateException("No CORNERS tag")
                // Without composition steps, the original is the server model's target and crop.
                // Otherwise it is the remote image of the first content of the first composition
                // step, with that content's crop rect.
                if (UtilsCommon.isEmpty(fixedSteps)) {
                    originalUri = serverModel.target
                    originalCrop = serverModel.crop
                } else {
                    val step0 = fixedSteps!![0]!!
                    val src = step0.contents[0]
                    originalUri = src.uriPair.remote!!
                    originalCrop = src.cropNRotate.cropRect
                }
                val uri = originalUri.uri
                // The size comes from the URI first, then from the recent-image cache, and last
                // from Glide, which is logged as slow. If all three fail, an exception aborts the
                // method.
                var originalSize = originalUri.size

                if (originalSize == null) {
                    originalSize = RecentImageSource.getInstance(context).getSize(uri.toString())
                }
                if (originalSize == null) {
                    originalSize = GlideUtils.fetchSize(context, uri)
                    Log.w(TAG, "$uri slow get size from Glide $originalSize")
                }
                if (originalSize == null) throw IllegalStateException("No original size")
                // Corners are x,y pairs separated by semicolons; for example, "10,20; 300,15;
                // 5,400; 310,410" gives four points. Entries after the fourth are ignored. Fewer
                // than four entries, or a pair that doesn't parse, make this code or solve throw,
                // and null is returned.
                val pointsStr = cornersHex!!.split(";")
                val points = kotlin.arrayOfNulls<PointF>(pointsStr.size)
                run {
                    var i = 0
                    while (i < pointsStr.size && i < 4) {
                        val point = pointsStr[i].trim { it <= ' ' }.split(",")
                        points[i] = PointF(point[0].toFloat(), point[1].toFloat())
                        i++
                    }
                }
                buffer.setLength(0)
                // The homography maps the original's pixel corners onto the four points, which
                // takes original coordinates into the space of resultBounds below.
                val matrix = solve(points, originalSize.width, originalSize.height)
                // With a crop, the bounds shrink to the crop fractions in pixels: a 1000x800
                // original with crop (0.1, 0.2, 0.9, 1.0) gives (100, 160, 900, 800). originalCrop
                // itself stays fractional in the result.
                val originalBounds = RectF(0f, 0f, originalSize.width.toFloat(), originalSize.height.toFloat())
                if (originalCrop != null) {
                    originalBounds[originalCrop.left * originalBounds.width(), originalCrop.top * originalBounds.height(), originalCrop.right * originalBounds.width()] = originalCrop.bottom * originalBounds.height()
                }
                val resultBounds = RectF(0f, 0f, dstSize.width.toFloat(), dstSize.height.toFloat())
                // Because of the inset, the mapped original only has to cover a rect one pixel
                // inside each edge for no clip to be needed; a 1080x1920 result is tested as (1,
                // 1, 1079, 1919).
                resultBounds.inset(1f, 1f)
                val matrixMatrix = android.graphics.Matrix()
                matrixMatrix.setValues(matrix)
                val clipRect = getClipRect(originalBounds, resultBounds, matrixMatrix)
                if (clipRect != null) {
                    // getClipRect gives fractions of the inset bounds; rescale them to the full result size.
                    val sx = resultBounds.width() / dstSize.width
                    val sy = resultBounds.height() / dstSize.height
                    // The net effect is pixel coordinates over the full size: with a width of 1078
                    // out of 1080, a left of 55 px becomes 55/1078 and then 55/1080.
                    clipRect.set(clipRect.left * sx, clipRect.top * sy, clipRect.right * sx, clipRect.bottom * sy)
                }
                // resultW and resultH store the full dstSize, not the inset bounds.
                return OriginalToResultMatrix(clipRect, dstSize.width, dstSize.height, originalCrop, originalSize.width, originalSize.height, matrix)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed", t)
                t.printStackTrace()
            }
            return null
        }

        // Returns the part of dst covered by the mapped src, relative to the dst size, or null when dst lies fully inside
        fun getClipRect(src: RectF, dst: RectF, matrix: android.graphics.Matrix): RectF? {
            // Corners are packed clockwise as top-left, top-right, bottom-right, bottom-left, so
            // mapPoints moves them together and they trace the polygon outline in order.
            val mapped = FloatArray(8)
            mapped[0] = src.left
            mapped[1] = src.top
            mapped[2] = src.right
            mapped[3] = src.top
            mapped[4] = src.right
            mapped[5] = src.bottom
            mapped[6] = src.left
            mapped[7] = src.bottom
            matrix.mapPoints(mapped)
            val polygonSupport = PolygonSupport()
            polygonSupport.addLineTo(mapped[0], mapped[1])
            polygonSupport.addLineTo(mapped[2], mapped[3])
            polygonSupport.addLineTo(mapped[4], mapped[5])
            polygonSupport.addLineTo(mapped[6], mapped[7])
            polygonSupport.addClose()
            // When all four dst corners lie inside the mapped outline, nothing is clipped and null
            // is returned.
            val containsTopLeft = polygonSupport.contains(dst.left, dst.top)
            val containsTopRight = polygonSupport.contains(dst.right, dst.top)
            val containsBottomRight = polygonSupport.contains(dst.right, dst.bottom)
            val containsBottomLeft = polygonSupport.contains(dst.left, dst.bottom)
            val isAllInside = containsTopLeft && containsTopRight && containsBottomRight && containsBottomLeft
            if (!isAllInside) {
                val clipRectIntersect = RectF(dst)
                // The bounding box of the four mapped points is intersected with dst to give the
                // starting rect. biggestInternalRect then shrinks it by 1 px per failing corner
                // per pass.
                var minX = Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                var maxX = Float.MIN_VALUE
                var maxY = Float.MIN_VALUE
                for (i in 0..7 step 2) {
                    minX = Math.min(mapped[i], minX)
                    minY = Math.min(mapped[i + 1], minY)
                    maxX = Math.max(mapped[i], maxX)
                    maxY = Math.max(mapped[i + 1], maxY)
                }
                clipRectIntersect.intersect(minX, minY, maxX, maxY)
                val clipRect = biggestInternalRect(polygonSupport, clipRectIntersect, 1f, 1f)
                // Edges are rounded inward, with left/top rounded up and right/bottom rounded
                // down, so 10.2..99.7 becomes 11..99.
                clipRect.set(Math.ceil(clipRect.left.toDouble()).toFloat(), Math.ceil(clipRect.top.toDouble()).toFloat(), Math.floor(clipRect.right.toDouble()).toFloat(), Math.floor(clipRect.bottom.toDouble()).toFloat())
                // Coordinates are divided by the dst width and height; for example, a right of 539
                // over a dst 1078 wide gives 0.5.
                clipRect[clipRect.left / dst.width(), clipRect.top / dst.height(), clipRect.right / dst.width()] = clipRect.bottom / dst.height()
                return clipRect
            }
            return null
        }

        /**
         * Returns the trimmed text between the first tag and the first end tag, or null when
         * either tag is missing.
         */
        private fun getTag(metadata: String, tag: String, tagEnd: String): String? {
            val indexOf = metadata.indexOf(tag)
            val indexOfEnd = metadata.indexOf(tagEnd)
            if (indexOf != -1 && indexOfEnd != -1) {
                return metadata.substring(indexOf + tag.length, indexOfEnd).trim { it <= ' ' }
            }
            return null
        }

        // Homography that maps the corners of a w x h image onto the four given points
        private fun solve(uv: Array<PointF?>, w: Int, h: Int): FloatArray {
            // Points pair with image corners in the order top-left (0,0), top-right (w-1,0),
            // bottom-left (0,h-1), bottom-right (w-1,h-1), unlike the clockwise order that
            // getClipRect uses.
            val x1 = uv[0]!!.x
            val y1 = uv[0]!!.y
            val x2 = uv[1]!!.x
            val y2 = uv[1]!!.y
            val x3 = uv[2]!!.x
            val y3 = uv[2]!!.y
            val x4 = uv[3]!!.x
            val y4 = uv[3]!!.y
            val x1ʹ = 0f
            val y1ʹ = 0f
            val x2ʹ = (w - 1).toFloat()
            val y2ʹ = 0f
            val x3ʹ = 0f
            val y3ʹ = (h - 1).toFloat()
            val x4ʹ = x2ʹ
            val y4ʹ = y3ʹ
            // Each point gives two rows of the eight-unknown system x = (h0 x' + h1 y' + h2) / (h6
            // x' + h7 y' + 1), and the same with h3..h5 for y, with h8 fixed at 1. The first four
            // rows are the x equations and the last four are the y equations, matching b.
            val a = Array(8) { DoubleArray(8) }
            a[0] = doubleArrayOf(x1ʹ.toDouble(), y1ʹ.toDouble(), 1.0, 0.0, 0.0, 0.0, (-x1ʹ * x1).toDouble(), (-y1ʹ * x1).toDouble())
            a[1] = doubleArrayOf(x2ʹ.toDouble(), y2ʹ.toDouble(), 1.0, 0.0, 0.0, 0.0, (-x2ʹ * x2).toDouble(), (-y2ʹ * x2).toDouble())
            a[2] = doubleArrayOf(x3ʹ.toDouble(), y3ʹ.toDouble(), 1.0, 0.0, 0.0, 0.0, (-x3ʹ * x3).toDouble(), (-y3ʹ * x3).toDouble())
            a[3] = doubleArrayOf(x4ʹ.toDouble(), y4ʹ.toDouble(), 1.0, 0.0, 0.0, 0.0, (-x4ʹ * x4).toDouble(), (-y4ʹ * x4).toDouble())
            a[4] = doubleArrayOf(0.0, 0.0, 0.0, x1ʹ.toDouble(), y1ʹ.toDouble(), 1.0, (-x1ʹ * y1).toDouble(), (-y1ʹ * y1).toDouble())
            a[5] = doubleArrayOf(0.0, 0.0, 0.0, x2ʹ.toDouble(), y2ʹ.toDouble(), 1.0, (-x2ʹ * y2).toDouble(), (-y2ʹ * y2).toDouble())
            a[6] = doubleArrayOf(0.0, 0.0, 0.0, x3ʹ.toDouble(), y3ʹ.toDouble(), 1.0, (-x3ʹ * y3).toDouble(), (-y3ʹ * y3).toDouble())
            a[7] = doubleArrayOf(0.0, 0.0, 0.0, x4ʹ.toDouble(), y4ʹ.toDouble(), 1.0, (-x4ʹ * y4).toDouble(), (-y4ʹ * y4).toDouble())
            val A = Matrix(a)
            // Matrix(values, 8) packs the eight targets as one 8x1 column, with the x values
            // first, to line up with the rows of A.
            val b = Matrix(doubleArrayOf(x1.toDouble(), x2.toDouble(), x3.toDouble(), x4.toDouble(), y1.toDouble(), y2.toDouble(), y3.toDouble(), y4.toDouble()), 8)
            // The solution column is h0..h7, and any exception from solve propagates to
            // fromMetadata's catch.
            val homography = A.solve(b)
            val result = FloatArray(9)
            var i = 0
            while (i <= 7) {
                result[i] = homography[i, 0].toFloat()
                i++
            }
            // The ninth entry is the fixed scale, so result has the row-major layout that
            // Matrix.setValues expects.
            result[8] = 1f
            return result
        }
        @JvmField val CREATOR: Parcelable.Creator<OriginalToResultMatrix> =
            object : Parcelable.Creator<OriginalToResultMatrix> {
                override fun createFromParcel(parcel: Parcel): OriginalToResultMatrix {
                    return OriginalToResultMatrix(
                        parcel.readParcelable(
                            RectF::class.java.classLoader
                        ),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readParcelable(RectF::class.java.classLoader),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.createFloatArray()!!
                    )
                }

                override fun newArray(i: Int): Array<OriginalToResultMatrix?> {
                    return arrayOfNulls<OriginalToResultMatrix>(i)
                }
            }
    }
}
