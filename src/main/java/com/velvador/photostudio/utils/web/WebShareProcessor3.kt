package com.velvador.photostudio.utils.web

import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment
import com.velvador.photostudio.models.AppShareItem

/**
 * Handles ShareToInstagramDialogFragment callbacks for processor and this shareItem.
 */
class WebShareProcessor3(
    private val processor: WebShareProcessor,
    private val shareItem: AppShareItem
): ShareToInstagramDialogFragment.Callback
