/*
 * Configures Glide for the app in two phases. applyOptions sets the default request options and a
 * 100 MB disk cache, wiping a legacy internal cache once per install. It also adds a global
 * listener that reports load failures to analytics while the network is up. registerComponents
 * builds an OkHttp client whose interceptor serves bundled preload assets matched by the MD5 of
 * the request URL and sends every other request to a host rewritten by ServerHosts. It then
 * registers loaders and decoders for GIFs, media store thumbnails, ApplicationInfo drawables,
 * image sizes and NamedBitmap models.
 */
package com.velvador.photostudio.utils.glide

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.UnitModelLoader
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.photostudio.utils.network.OkHttpUtils.withTimeouts
import com.velvador.photostudio.utils.network.ServerHosts
import com.velvador.stickers.gif.GifDrawable
import com.velvador.stickers.models.Size
import com.velvador.stickers.utils.UtilsCommon
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import pl.droidsonroids.gif.KoralGifDecoder
import pl.droidsonroids.gif.KoralGifFrameResourceDecoder
import java.io.File
import java.io.InputStream
import java.util.Arrays
import java.util.HashSet
import okhttp3.MediaType.Companion.toMediaType

@GlideModule
open class GlideConfiguration : AppGlideModule() {
	// ATTENTION: AppGlideModule already inherits from LibraryGlideModule,
	// manual merges are not required.
	override fun applyOptions(context: Context, builder: GlideBuilder) {
		// frame(0L) asks for the frame at time zero when a video source is decoded; every request
		// inherits it unless it overrides it.
		val defaultOptions = RequestOptions()
			.apply(UtilsCommon.getDecodeFormat(context))
			.frame(0L)

		builder.setDefaultRequestOptions(defaultOptions)

		builder.setDiskCache(
			object : com.bumptech.glide.load.engine.cache.DiskCache.Factory {
				// 100L * 1024 * 1024 = 104,857,600 bytes; the factory prefers the external cache
				// directory when one is available.
				val cacheFactory: DiskCache.Factory =
					ExternalPreferredCacheDiskCacheFactory(context, 100L * 1024 * 1024)
				// This guards the cleanup once per factory instance, while the SharedPreferences
				// flag limits it to once per install across launches.
				var cacheCleared = false

				override fun build(): DiskCache? {
					// One-time removal of the old internal image cache directory
					if (!cacheCleared) {
						cacheCleared = true
						try {
							context.getSharedPreferences("firstrun", Context.MODE_PRIVATE)
								.run {
									val clearedForVersionCode =
										getBoolean("glide_internal_cache_cleared", false)
									// The flag is written before the deletion runs, so the
									// deletion is attempted at most once even if it throws.
									edit()
										.putBoolean("glide_internal_cache_cleared", true)
										.apply()
									if (!clearedForVersionCode) {
										val cacheDirParent = context.cacheDir
										if (cacheDirParent != null) {
											val imageManagerDiskCacheDir =
												File(cacheDirParent, "image_manager_disk_cache")
											Utils.deleteRecursively(imageManagerDiskCacheDir)
										}
									}
								}
						} catch (err: Throwable) {
							err.printStackTrace()
							AnalyticsUtils.reportException(err, context)
						}
					}
					// The cache is built on every call, and a failed cleanup is only reported; it
					// does not stop cache creation.
					return cacheFactory.build()
				}
			}
		)

		// Both callbacks return false, so Glide goes on with its normal success and error
		// handling, such as error placeholders.
		val loadFailedListener = object : RequestListener<Any> {
			override fun onResourceReady(
				resource: Any,
				model: Any,
				target: Target<Any>,
				dataSource: DataSource,
				isFirstResource: Boolean
			) = false

			override fun onLoadFailed(
				e: GlideException?,
				model: Any?,
				target: Target<Any>,
				isFirstResource: Boolean
			): Boolean {
				// Failures that happen while offline are not reported.
				if (UtilsCommon.isNetworkAvailable(context)) {
					var errorDescription: String? = null
					if (e != null) {
						errorDescription = e.message
						var rootCause: Throwable? = null
						// This walks the chain of first causes and keeps the deepest message.
						// Example: e has causes [GlideException g1], and g1 has [IOException
						// "timeout"], so errorDescription ends as "timeout". The walk stops at a
						// cause that is not a GlideException or has no causes.
						while (true) {
							val causes =
								if (rootCause == null) e.causes else if (rootCause is GlideException) (rootCause as GlideException).causes else null

							if (UtilsCommon.isEmpty(causes)) break
							rootCause = causes!![0]
							if (rootCause == null) break
							errorDescription = rootCause.message
						}
					}
					val url = model?.toString()

					val analyticsWrapper = AnalyticsWrapper.getInstance(context)
					val currentScreenName = analyticsWrapper.currentScreenName
					// With no current screen, visibleScreenName stays null.
					val visibleScreenName = currentScreenName?.run {
						AnalyticsUtils.resolveScreenName(context, this)
					}
					val paramsBuilder = EventParams.builder()
					paramsBuilder.putString("visibleScreenName", visibleScreenName)
					paramsBuilder.putString("errorDescription", AnalyticsEvent.truncateTo40(errorDescription))
					// The URL is split over at most 5 url_part parameters instead of one truncated
					// value.
					AnalyticsEvent.appendChunkedParam(paramsBuilder, "url_part", 5, url)
					AnalyticsWrapper.getAnalyticManager(context).sendEvent("image_download_error", paramsBuilder.params)
				}
				return false
			}
		}
		builder.addGlobalRequestListener(loadFailedListener)
	}

	override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
		// The client comes from OkHttpUtils.getDispatcherClient and gets 15 s and 30 s timeouts
		// through withTimeouts.
		val httpClientBuilder =
			OkHttpUtils.getDispatcherClient(context).withTimeouts(15_000L, 30_000L)

		httpClientBuilder.addInterceptor(object : Interceptor {
			// Double-checked lazy init: the asset listing is read once, and @Volatile lets other
			// OkHttp threads see the published set.
			@Volatile
			private var cachedPreloadNames: Set<String>? = null

			private fun getPreloadNames(): Set<String> {
				if (cachedPreloadNames == null) {
					synchronized(GlideConfiguration::class.java) {
						if (cachedPreloadNames == null) {
							val names = context.assets.list("preload")
							cachedPreloadNames =
								if (UtilsCommon.isEmptyArray(names)) emptySet() else HashSet(
									Arrays.asList(
										*names!!
									)
								)
						}
					}
				}
				return cachedPreloadNames!!
			}

			override fun intercept(chain: Interceptor.Chain): Response {
				val originalRequest = chain.request()
				try {
					// A preloaded image is found by the MD5 hash of the full URL string, stored as
					// assets/preload/<hash>.
					val assetName =
						Utils.md5Hash(originalRequest.url.toString())

					val preloadNames = getPreloadNames()
					if (preloadNames.contains(assetName)) {
						val inputStream = context.assets.open("preload/$assetName")
						try {
							// The asset is read fully into memory, with available() used as its
							// length, and is always labelled image/jpeg.
							val dataSize = inputStream.available()
							val data = ByteArray(dataSize)
							inputStream.read(data)

							val mediaType = "image/jpeg".toMediaType()
							val responseBody = data.toResponseBody(mediaType)

							// A synthetic 200 response is returned without going to the network,
							// so the server is never contacted for preloaded URLs.
							return Response.Builder().apply {
								this.request(originalRequest)
								this.protocol(Protocol.HTTP_1_1)
								this.code(200)
								this.message("OK")
								this.body(responseBody)
							}.build()
						} finally {
							UtilsCommon.closeQuietly(inputStream)
						}
					}
				} catch (err: Throwable) {
					err.printStackTrace()
					AnalyticsUtils.reportException(err, context)
				}
				// ServerHosts.resolve rewrites the request URL, and its result is asserted
				// non-null.
				return chain.proceed(originalRequest.newBuilder().url(ServerHosts.resolve(originalRequest.url)!!).build())
			}
		})

		val okHttpClient = httpClientBuilder.build()

		// Prepending puts this loader ahead of the default Uri-to-Bitmap loaders on Android Q and
		// later.
		if (UtilsCommon.isAndroidQOrLater()) {
			registry.prepend(
				Uri::class.java,
				Bitmap::class.java,
				Api29MediaStoreImageThumbLoader.Factory(context)
			)
		}
		// Replacing the default loader routes every GlideUrl load through this client and its
		// preload interceptor.
		registry.replace(
			GlideUrl::class.java,
			InputStream::class.java,
			OkHttpUrlLoader.Factory(okHttpClient)
		)

		val inputStreamDecoder = `KoralGif$InputStreamKoralGifDecoder`(
			context, registry.imageHeaderParsers, glide.arrayPool
		)

		// Gif decoders
		registry
			.append(
				InputStream::class.java,
				GifDrawable::class.java,
				inputStreamDecoder
			)

		val bitmapPool = glide.bitmapPool

		// GIF frames are decoded in the "Bitmap" bucket and reuse Glide's shared bitmap pool.
		registry.append("Bitmap", KoralGifDecoder::class.java, Bitmap::class.java, KoralGifFrameResourceDecoder(bitmapPool) as ResourceDecoder<KoralGifDecoder, Bitmap>)

		// UnitModelLoader hands a KoralGifDecoder model on unchanged as its own data, so the frame
		// decoder above can consume it.
		registry.prepend(KoralGifDecoder::class.java, KoralGifDecoder::class.java, UnitModelLoader.Factory.getInstance())

        registry.prepend(ApplicationInfo::class.java, Drawable::class.java, ApplicationInfoModel.DrawableModelLoaderFactory(context))

		// Register size(width and height) module
		registry
			.append(
				InputStream::class.java,
				BitmapFactory.Options::class.java,
				`SizeModel$InputStreamSizeDecoder`()
			)
			.append(
				File::class.java,
				BitmapFactory.Options::class.java,
				`SizeModel$BitmapSizeDecoder`()
			)
			.register(
				BitmapFactory.Options::class.java,
				Size::class.java,
				`SizeModel$OptionsSizeResourceTranscoder`()
			)

		// A NamedBitmap model passes through unchanged as data, and the next line adds a loader
		// that turns it into a Bitmap.
		registry.append(NamedBitmap::class.java, NamedBitmap::class.java, UnitModelLoader.Factory.getInstance())
		registry.append(NamedBitmap::class.java, Bitmap::class.java, NamedBitmap.DrawableModelLoaderFactory())
	}
}
