/*
 * Shows one web tab built entirely from intent extras: getTab passes the parcelled Tab straight to
 * the parent's onCreate callback, and createTabFragment hands it and the URL to a WebTabFragment.
 */
package com.velvador.photostudio.activities.maintab

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.velvador.photostudio.fragments.WebTabFragment
import com.velvador.photostudio.models.Tab

open class DeepLinkWebTabActivity : MainTabActivity() {

    override fun getTab(callback: (Tab) -> Unit) {
        if (!intent.hasExtra("tab")) {
            finish()
            return
        }
        val tab = intent.getParcelableExtra<Tab>("tab")!!
        callback(tab)
    }

    override fun createTabFragment(tab: Tab): Fragment? {
        // Returning null after finish makes the parent's onCreate skip the fragment transaction.
        if (!intent.hasExtra("tab_url")) {
            finish()
            return null
        }

        val webUrl = intent.getStringExtra("tab_url")!!
        val args = Bundle()
        args.putParcelable("tab", tab)
        args.putString("tab_url", webUrl)
        return WebTabFragment().also {
            it.arguments = args
        }
    }
}
