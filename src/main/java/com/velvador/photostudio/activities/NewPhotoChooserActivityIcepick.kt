/*
 * Saves the chooser activity's flags and category model to its instance-state Bundle and restores
 * them from it. Each value uses its field name as the key, and the base activity's helper handles
 * the inherited fields. Access goes through a helper whose key prefix is this class's full name.
 */
package com.velvador.photostudio.activities

import android.os.Bundle
import com.velvador.photostudio.models.CategoryModel
import icepick.Bundler
import icepick.Injector
import java.util.HashMap

class `NewPhotoChooserActivity$$Icepick`<T : NewPhotoChooserActivity> : `BaseActivity$$Icepick`<T>() {
  override fun restore(activity: T, savedInstanceState: Bundle?) {
    // A null bundle means a fresh start, so every field keeps its initial value and super.restore
    // is skipped as well.
    if (savedInstanceState == null) return
    // mFromDeepLink is a nullable Boolean, so it is read and written boxed to keep a null value
    // distinct from false.
    activity.mFromDeepLink = H.getBoxedBoolean(savedInstanceState, "mFromDeepLink")
    activity.mSuppressTutorial = H.getBoolean(savedInstanceState, "mSuppressTutorial")
    activity.hasVideo = H.getBoolean(savedInstanceState, "hasVideo")
    activity.mNoPermissions = H.getBoolean(savedInstanceState, "mNoPermissions")
    activity.mWithPreviewLayout = H.getBoolean(savedInstanceState, "mWithPreviewLayout")
    activity.mWithOriginalLayout = H.getBoolean(savedInstanceState, "mWithOriginalLayout")
    activity.mIncreasePhotoChooserId = H.getBoolean(savedInstanceState, "mIncreasePhotoChooserId")
    activity.mInCamera = H.getBoolean(savedInstanceState, "mInCamera")
    activity.mReturnedFromCrop = H.getBoolean(savedInstanceState, "mReturnedFromCrop")
    activity.mCategoryModel = H.getParcelable<CategoryModel>(savedInstanceState, "mCategoryModel")
    super.restore(activity, savedInstanceState)
  }

  override fun save(activity: T, outState: Bundle) {
    // The keys written here must match the ones read in restore exactly; a mismatched key comes
    // back as the type's default, for example false.
    super.save(activity, outState)
    H.putBoxedBoolean(outState, "mFromDeepLink", activity.mFromDeepLink)
    H.putBoolean(outState, "mSuppressTutorial", activity.mSuppressTutorial)
    H.putBoolean(outState, "hasVideo", activity.hasVideo)
    H.putBoolean(outState, "mNoPermissions", activity.mNoPermissions)
    H.putBoolean(outState, "mWithPreviewLayout", activity.mWithPreviewLayout)
    H.putBoolean(outState, "mWithOriginalLayout", activity.mWithOriginalLayout)
    H.putBoolean(outState, "mIncreasePhotoChooserId", activity.mIncreasePhotoChooserId)
    H.putBoolean(outState, "mInCamera", activity.mInCamera)
    H.putBoolean(outState, "mReturnedFromCrop", activity.mReturnedFromCrop)
    H.putParcelable(outState, "mCategoryModel", activity.mCategoryModel)
  }

  companion object {
    /**
     * BUNDLERS stays empty because no field here uses a custom bundler.
     */
    private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
    private val H =
      Injector.Helper("com.velvador.photostudio.activities.NewPhotoChooserActivity\$\$Icepick.", BUNDLERS)
  }
}
