/*
 * Displays history entries: loading keeps one HistoryLiveData in a fragment-scoped
 * HistoryViewModel and observes it. The view supplies a clickable empty-state text that
 * EmptyRecyclerView shows as its placeholder. The live data outlives recreation through the
 * ViewModel and is rebuilt only when the configured history limit no longer matches.
 */
package com.velvador.photostudio.fragments

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView
import com.velvador.photostudio.livedata.HistoryLiveData
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.viewmodel.HistoryViewModel
import com.velvador.photostudiopro.R
import unnamed.HistoryChangedObserver
import unnamed.HistoryCompositionClickListener
import android.text.Html

class HistoryFragment : AbsContentListFragment() {
    private var emptyView: TextView? = null

    override fun loadContent() {
        // The by viewModels() delegate resolves the same ViewModel instance for this fragment on
        // each call, so live data created earlier is found again after a configuration change.
        val historyViewModel: HistoryViewModel by viewModels()
        val historyLimit: Int = Settings.getHistoryLimit(requireContext())
        val history: HistoryLiveData? = historyViewModel.historyLiveData
        // Rebuild when no live data exists yet or the limit setting changed; e.g. a source built
        // with 50 while the setting now says 100 is replaced by one built with 100.
        if (history == null || history.limit != historyLimit) {
            historyViewModel.historyLiveData =
                HistoryLiveData(
                    historyViewModel.getApplication<Application>(), historyLimit
                )
        }
        // The !! holds because the branch above always leaves a non-null value; this fragment is
        // the observer's lifecycle owner.
        historyViewModel
            .historyLiveData!!
            .observe(this, HistoryChangedObserver(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: ViewGroup =
            inflater.inflate(R.layout.templ_list, container, false) as ViewGroup
        // With attachToRoot true, inflate returns rootView itself, so R.id.empty is searched
        // inside the list layout; if it is missing, emptyView stays null and the setup below is
        // skipped.
        emptyView = inflater.inflate(R.layout.history_empty, rootView, true).findViewById<View>(
            R.id.empty
        ) as TextView?
        if (emptyView != null) {
            // The string resource is first filled with the app name, then parsed as HTML so its
            // markup becomes styled text.
            emptyView!!.setText(Html.fromHtml(Utils.getStringWithAppName(getResources(), R.string.history_empty)))
        }
        if (emptyView != null) {
            emptyView!!.setOnClickListener(HistoryCompositionClickListener(this))
            // Shown while the list has no adapter: showItems(null), when there is no history.
            rootView.findViewById<EmptyRecyclerView>(R.id.recyclerView).setPlaceholderView(emptyView)
        }
        return rootView
    }

    open interface HistoryChangedListener {
        fun onHistoryChanged(size: Int)
    }

    companion object {
        private val TAG: String = KtUtils.getTag2(HistoryFragment::class)

        @JvmField
        val EMPTY: HistoryFragment? = null

        @JvmStatic
        fun newInstance(): HistoryFragment {
            val fragment: HistoryFragment = HistoryFragment()
            val args: Bundle = Bundle()
            args.putInt("content_type", 2500000)
            args.putInt("content_id", -1)
            fragment.setArguments(args)
            return fragment
        }
    }
}
