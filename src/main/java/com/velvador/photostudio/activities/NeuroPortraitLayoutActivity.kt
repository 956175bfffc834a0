/*
 * Shows a screen for choosing a neuro portrait layout. onCreate reads the style id, the processing
 * result and the template from the launching intent. It builds a NeuroLayoutsViewModel from them
 * and adds a preview fragment and a list fragment unless they are already there. The watermark
 * flag and the downloaded Uri arrive through onActivityResult and survive recreation through
 * Icepick. In onSaveInstanceState the view model writes its own state into the same bundle.
 */
package com.velvador.photostudio.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.fragments.NeuroPortraitLayoutListFragment
import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import icepick.State

open class NeuroPortraitLayoutActivity : ToolbarActivity() {

    /**
     * Restored and saved by the Icepick class, and overwritten by the result of request 7867.
     */
    @JvmField
    @State
    var mDownloadedUri: Uri? = null

    @JvmField
    @State
    var mWatermarkRemoved: Boolean = false
    /**
     * These lateinit fields are assigned in onCreate, so reading one earlier throws.
     */
    lateinit var processingResultEvent: ProcessingResultEvent
    lateinit var cropNRotateModel: CropNRotateModel
    @JvmField
    var mTemplateModel: TemplateModel? = null
    @JvmField
    var mStyleId = 0
    lateinit var layoutsViewModel: NeuroLayoutsViewModel

    override val baseLayoutRes: Int get() {
        return R.layout.neuro_portrait_layout
    }

    override fun updateTitle() {
        super.updateTitle()
        setToolbarTitle(R.string.neuro_portrait_select_layout)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            7867 -> {
                // The result code is not checked, so a cancelled request still overwrites both
                // fields, and null data gives false and a null Uri.
                mWatermarkRemoved = data != null && data.getBooleanExtra(
                    "wm_removed",
                    false
                )
                mDownloadedUri = data?.getParcelableExtra("downloaded_uri")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        // Finishing and returning here keeps the code below from dereferencing a missing intent.
        if (null == intent) {
            finish()
            return
        }

        setContentBackgroundColor(R.attr.mainBgColor)

        // A missing extra gives -1, which is passed unchanged to the view model factory.
        mStyleId = intent.getIntExtra("style_id", -1)
        // The !! throws if the launcher did not put a ProcessingResultEvent under this key.
        processingResultEvent =
            intent.getParcelableExtra(ProcessingResultEvent.className)!!
        mTemplateModel = intent.getParcelableExtra(TemplateModel.EXTRA)

        // The first pending model must be a CropNRotateModel: an empty list or another type throws
        // here.
        cropNRotateModel =
            processingResultEvent.pendingModels[0] as CropNRotateModel

        // ViewModelProvider reuses an existing view model across configuration changes, so the
        // factory, along with savedInstanceState, is used only when the view model is first
        // created.
        layoutsViewModel = ViewModelProvider(
            this, NeuroLayoutsViewModel.Factory(
                this,
                cropNRotateModel, processingResultEvent, mStyleId, savedInstanceState
            )
        ).get(NeuroLayoutsViewModel::class.java)

        val fragmentManager = supportFragmentManager

        // After recreation the fragment manager has already restored the fragments, so this check
        // keeps a second copy from being added.
        if (!(fragmentManager.findFragmentById(R.id.inner_fragment_container) is NeuroPortraitLayoutViewFragment)) {
            val transaction = fragmentManager.beginTransaction()
            val fragment = NeuroPortraitLayoutViewFragment.newInstance(mTemplateModel)
            transaction.add(
                R.id.inner_fragment_container,
                fragment,
                NeuroPortraitLayoutViewFragment.TAG
            ).commit()
        }

        if (!(fragmentManager.findFragmentById(R.id.bottom_fragment_container) is NeuroPortraitLayoutListFragment)) {
            val transaction = fragmentManager.beginTransaction()
            val fragment = NeuroPortraitLayoutListFragment.newInstance()
            transaction.add(
                R.id.bottom_fragment_container,
                fragment,
                NeuroPortraitLayoutListFragment.TAG
            ).commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model writes into the same bundle, which it gets back as savedInstanceState
        // through the factory.
        layoutsViewModel.onSaveInstanceState(
            outState
        )
    }

    companion object {
        const val DEFAULT_INDEX = 0

        init {
            UtilsCommon.getTag(NeuroPortraitLayoutActivity::class.java.simpleName)
        }
    }
}
