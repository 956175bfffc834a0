/*
 * Hosts the doll screen and keeps its DollViewModel alive across restarts. onCreate reads the
 * template from the intent extras and builds the view model with those extras as its default
 * saved-state arguments. It finishes at once when there are no extras or no styles; otherwise it
 * observes the view model's state and variant list. onSaveInstanceState copies the current
 * selections and caches into the view model's saved-state handle. Postprocessing cache cleanup is
 * cancelled while the screen runs and queued again once it finishes. The companion builds doll
 * stub templates and recognizes them by id.
 */
package com.velvador.photostudio.doll

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.StubModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.services.PostprocessingCacheCleanerService
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import icepick.State
import unnamed.BackPressListener
import unnamed.ResultObserver
import unnamed.StateObserver

open class DollActivity : ToolbarActivity() {
    companion object {
        @JvmField
        val logTag: String = UtilsCommon.getTag(DollActivity::class.java.simpleName)

        @JvmStatic
        fun createDollTemplate(dollKey: String?, tabId: String?): TemplateModel {
            // The doll key and tab id travel in the template's extra bundle; either may be null,
            // as defaultTemplate shows.
            val extraBundle = Bundle()
            extraBundle.putString("doll_key", dollKey)
            extraBundle.putString("tab_id", tabId)
            // 900000008 is the id of the doll stub template
            return StubModel(900000008L, "doll", 1, StubModel.DEFAULT_ASP, true, arrayOf("celebs"), false, extraBundle)
        }

        @JvmStatic
        fun isDollTemplate(templateModel: TemplateModel?) =
                (templateModel != null) && templateModel.id == 900000008L

        @JvmField
        val defaultTemplate = createDollTemplate(null, null)
    }

    override fun updateTitle() {
        showIconButton(R.drawable.ic_back)
    }

    @JvmField
    @State
    var mNextAdOnResult = true

    lateinit var viewModel: DollViewModel
    @JvmField
    var templateModel: TemplateModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val holder = findViewById<View>(R.id.content_frame)
        holder?.setBackgroundColor(ContextCompat.getColor(this, R.color.doll_background))

        val bundle = intent?.extras
        if (bundle == null) {
            finish()
            return
        }

        // Cancelled here so cached postprocessing files survive while the screen is open;
        // onDestroy queues the cleanup again when the activity finishes.
        PostprocessingCacheCleanerService.cancelCleanup(this)

        templateModel = bundle.getParcelable(TemplateModel.EXTRA)
        // The intent extras become default arguments for the view model's SavedStateHandle, and
        // any state restored from this activity's saved-state registry is added on top of them.
        val savedStateArgs = SavedStateViewModelFactory(application, this, bundle)
        val viewModelProvider = ViewModelProvider(viewModelStore, savedStateArgs)
        viewModel = viewModelProvider.get(DollViewModel::class.java)
        // Returning here leaves viewModel set, but no observers or back-press listener are
        // attached.
        if (UtilsCommon.isEmpty(viewModel.styles)) {
            finish()
            return
        }
        viewModel.state.observe(this, StateObserver(this))
        viewModel.variantListState.observe(this, ResultObserver(this))
        backPressedListener = BackPressListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            // The guard is needed because onCreate can finish before viewModel is assigned, for
            // example when the intent has no extras.
            if (this::viewModel.isInitialized)
                viewModel.cancelLoad()
            PostprocessingCacheCleanerService.enqueueCleanup(this, null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Values go into the view model's saved-state handle rather than outState, and that handle
        // is saved only when super.onSaveInstanceState runs at the end.
        viewModel.apply {
            savedState[CropNRotateModel.TAG] = cropModels[0]
            savedState["selectedStyle"] = getSelectedStyle().id
            savedState["selectedStyleVariant"] = selectedVariant.id
            savedState["selectedLayout"] = getSelectedLayout().id

            if (!UtilsCommon.isEmpty(selectedVariantMap)) {
                // pairs of style id and selected variant id
                val selectedVariants = IntArray(selectedVariantMap.size * 2)
                selectedVariantMap.keys.forEachIndexed { index, styleId ->
                    selectedVariants[index * 2] = styleId
                    // A style whose variant entry is null is stored as 0, so the map {3→7, 5→null}
                    // becomes [3, 7, 5, 0].
                    selectedVariants[index * 2 + 1] = selectedVariantMap[styleId]?.toInt()
                            ?: 0
                }
                savedState["selectedStyleVariantMap"] = selectedVariants
            }

            saveCache(styleCache, "styleCacheMap")
            if (!UtilsCommon.isEmpty(layoutCache)) {
                val cachedStyleIds = ArrayList<Int>()
                // Each non-empty layout list is saved under "layoutCacheMap" plus its style id,
                // for example "layoutCacheMap12"; styles with empty lists are skipped.
                layoutCache.keys.forEach { styleId ->
                    val layouts = layoutCache[styleId]
                    if (UtilsCommon.isEmpty(layouts))
                        return@forEach
                    cachedStyleIds += styleId
                    saveCache(layouts!!, "layoutCacheMap$styleId")
                }
                if (UtilsCommon.isEmpty(cachedStyleIds)) {
                    // With no non-empty lists, the index key is removed so an older id list is not
                    // restored.
                    savedState.remove<Any>("layoutCacheMap")
                } else {
                    val result = IntArray(cachedStyleIds.size)
                    for (i in 0 until cachedStyleIds.size) {
                        result[i] = cachedStyleIds[i]
                    }
                    savedState["layoutCacheMap"] = result
                }
            }
        }
        super.onSaveInstanceState(outState)
    }
}
