/*
 * Loads typed content through a ContentCursorLoader and passes the results to the base list's
 * showItems. loadContent starts the loader with the content type, id and legacy id packed in a
 * Bundle, and onCreateLoader reads them back out. onLoadFinished drops results when the fragment
 * is dead, the loader id differs, or the data is null. A loader reset clears the list by passing
 * null.
 */
package com.velvador.photostudio.fragments

import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.velvador.photostudio.loaders.ContentCursorLoader
import com.velvador.photostudio.models.TypedContent
import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.utils.UtilsCommon

class ContentListFragment
    : AbsContentListFragment(),
    LoaderManager.LoaderCallbacks<List<TypedContent>> {
    override fun loadContent() {
        // The loader id is contentType bitwise-ORed with contentId: for example, 2 or 4 gives 6.
        // initLoader reuses an existing loader with that id instead of creating a new one.
        loaderManager.initLoader(
            contentType or contentId,
            Bundle().also {
                it.putInt(
                    "content_type",
                    contentType
                )
                it.putInt(
                    "content_id",
                    contentId
                )
                it.putString(
                    "legacy_id",
                    legacyId
                )
            },
            this)
    }

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<List<TypedContent>> {
        @Suppress("UNCHECKED_CAST")
        return ContentCursorLoader(
            requireContext(),
            args!!.getInt("content_type"),
            args.getInt("content_id"),
            args.getString("legacy_id")
        ) as Loader<List<TypedContent>>
    }

    override fun onLoadFinished(
        cursorLoader: Loader<List<TypedContent>>,
        data: List<TypedContent>?
    ) {
        // The id is computed again from the current fields, so results are shown only when they
        // still match this fragment's type and id.
        if (UtilsCommon.isDead(this) || cursorLoader.id !=
            contentType or contentId || data == null) {
            return
        }
        showItems(data)
    }

    override fun onLoaderReset(cursorLoader: Loader<List<TypedContent>>) {
        showItems(null)
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(ContentListFragment::class)
    }
}
