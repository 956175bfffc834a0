/*
 * Searches effect templates in the local SQLite database and shows the results in a list. Each
 * search runs as a coroutine on the IO dispatcher. It first cancels and waits for the previous
 * search, then builds raw SQL over templates joined with group_content and groups, and finally
 * switches to the main thread to hand the rows to the list adapter. With no filter and a query
 * shorter than two characters, it instead lists the suggested filters, each with a count of
 * matching templates. The selected filter lives in filterModel and is saved and restored across
 * instance state. Choosing a filter or receiving a config-change event reruns the search with the
 * last trimmed text.
 */
package com.velvador.photostudio.fragments

import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.velvador.photostudio.adapters.FxSearchListAdapter
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter
import com.velvador.photostudio.db.`ColumnIndex$Fx`
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.events.ConfigSettingsChangedEvent
import com.velvador.photostudio.models.SearchFilterInfo
import com.velvador.photostudio.models.SearchFilterModel
import com.velvador.photostudio.models.SearchResultModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.TypedContent
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.utils.EventBusUtils
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.FxSearchClickListener
import unnamed.SearchResultClickListener

class FxSearchFragment : SearchFragment() {

    companion object {
        private val TAG = KtUtils.getTag2(FxSearchFragment::class)
        /**
         * Bundle key under which onSaveInstanceState stores filterModel and onViewCreated reads it
         * back.
         */
        private const val FILTER_MODEL_KEY = "filterModel"
        /**
         * Shortest query that searches templates when no filter is set; for example, "a" still
         * shows suggestions, while "ab" queries templates.
         */
        private const val MIN_QUERY_LENGTH = 2
    }

    @StringRes
    override fun getNothingFoundTextRes(): Int = R.string.search_effect_not_found
    @StringRes
    override fun getHintTextRes(): Int = R.string.search_fx

    /**
     * The most recent search coroutine; each performSearch call makes the next job wait for this
     * one to end.
     */
    private var searchJob: Job? = null

    /**
     * Created in onViewCreated; performSearch dereferences it with !!, so no search may start
     * before the view exists.
     */
    var searchAdapter: FxSearchListAdapter? = null
    /**
     * Wraps searchAdapter and is attached to the list only when the first search delivers its
     * results.
     */
    private var groupAdapter: GroupRecyclerViewAdapter? = null

    /**
     * Current filter, or null; a non-null value forces a template query even when the text is
     * short or empty.
     */
    var filterModel: SearchFilterModel? = null

    /**
     * Because each new job joins the old one, their database work never overlaps, and a cancelled
     * job skips its UI update.
     */
    override fun performSearch(query: String?) {
        val oldJob = searchJob
        val job = lifecycleScope.launch(Dispatchers.IO) {
            // cancelAndJoin returns only once the old job has completed; its blocking database
            // work does not stop at cancellation, so this waits for that query to finish.
            if (oldJob != null && oldJob.isActive) {
                oldJob.cancelAndJoin()
            }

            // A newer call may have cancelled this job while it waited, and in that case it does
            // no work.
            if (!isActive) {
                return@launch
            }

            val list: List<TypedContent>
            if (filterModel == null && (query == null || query.length < MIN_QUERY_LENGTH)) {
                // No usable query and no filter: show the suggested filters with their template counts
                val dbHelper = DbHelper.getInstance(context!!)
                val suggestions = ArrayList(SearchFilterInfo.getSuggestions(requireContext()))
                val db = dbHelper.dbImpl.readableDatabase
                for (model in suggestions) {
                    // The "t." prefix makes the clause refer to columns of the templates alias.
                    val selection = DbHelper.buildFilterClause("t.", model.filterInfo)
                    val sql = StringBuilder()
                    // DISTINCT is needed because the joins yield one row per group a template
                    // belongs to, so a template in three groups is still counted once; templates
                    // in no group are not counted at all.
                    sql.append("select count(DISTINCT t.")
                    sql.append("_id")
                    sql.append(")")
                    sql.append(" from ")
                    sql.append("templates")
                    sql.append(" as t")
                    sql.append(" join group_content as gc on gc.content_id=t._id")
                    sql.append(" join groups as g on gc.group_id=g._id")
                    sql.append(" where ")
                    sql.append(selection).append(';')
                    var cursor: Cursor? = null
                    try {
                        cursor = db.rawQuery(sql.toString(), null)
                        // An empty result sets the count to 0.
                        model.count = if (!cursor.isClosed && cursor.moveToFirst()) cursor.getInt(0) else 0
                    } finally {
                        UtilsCommon.closeSilently(cursor)
                    }
                }
                list = suggestions
            } else {
                val dbHelper = DbHelper.getInstance(context!!)
                val filter = filterModel
                val db = dbHelper.dbImpl.readableDatabase
                // Joining with ", t." and prefixing "t." below qualifies every column; for
                // example, [a, b] becomes "t.a, t.b".
                val columns = TextUtils.join(", t.", DbHelper.extendedTemplateColumns)
                val sql = StringBuilder()
                sql.append("select t.")
                sql.append(columns)
                // Every row is tagged with the constant type 'fx'.
                sql.append(",'fx' as _type")
                sql.append(",g.")
                sql.append("title")
                sql.append(" as group_name")
                val hasQuery = !TextUtils.isEmpty(query)
                val args: Array<String>?
                if (hasQuery) {
                    // Escape LIKE wildcards so they match literally
                    val escapedQuery = query!!.replace("/", "//").replace("%", "/%").replace("_", "/_")
                    // The order matches the placeholders in the SQL: the raw query binds to instr
                    // in the select list, and the escaped copy binds to the LIKE pattern in the
                    // where clause. For example, "50%_off" is escaped to "50/%/_off".
                    args = arrayOf(query, escapedQuery)
                    // instr gives the 1-based position of the query in keywords, or 0 when it is
                    // absent; for example, "glow" in "sunset glow" gives 8.
                    sql.append(", instr(t.keywords")
                    sql.append(", ?) as instr")
                } else {
                    args = null
                }
                sql.append(" from ")
                sql.append("templates")
                sql.append(" as t")
                sql.append(" join group_content as gc on gc.content_id=t._id")
                sql.append(" join groups as g on gc.group_id=g._id")
                sql.append(" where ")
                if (hasQuery) {
                    // The pattern surrounds the escaped query with %, so it matches anywhere in
                    // keywords, with / as the escape character.
                    sql.append("( t.keywords LIKE '%'||?||'%' ESCAPE '/'")
                    // Filters derived from the query are ORed in, so a template can match without
                    // its keywords containing the query text.
                    val keywords = SearchFilterInfo.getKeywords(dbHelper.context, query)
                    if (!UtilsCommon.isEmpty(keywords)) {
                        for (info in keywords!!) {
                            sql.append(" OR ")
                            sql.append(DbHelper.buildFilterClause("t.", info))
                        }
                    }
                    sql.append(" )")
                    // AND joins the whole parenthesised query group with the filter; with no
                    // query, the where clause is the filter alone.
                    if (filter != null) {
                        sql.append(" AND ")
                    }
                }
                if (filter != null) {
                    sql.append(DbHelper.buildFilterClause("t.", filter.filterInfo))
                }
                // Grouping collapses the per-group join rows to one row per template, and
                // group_name then comes from one of its groups.
                sql.append(" group by t.")
                sql.append("_id")
                if (hasQuery) {
                    // Templates whose keywords contain the query come first, ordered by match position
                    sql.append(" order by CASE WHEN instr = 0 THEN 1 ELSE 0 END, instr")
                }
                // args is null when there is no query, because the SQL then has no placeholders.
                val cursor = db.rawQuery(sql.append(';').toString(), args)
                // use closes the cursor after reading, even if reading throws.
                list = cursor.use {
                    if (!cursor.isClosed && cursor.moveToFirst()) {
                        val columnIndex = `ColumnIndex$Fx`(cursor)
                        val groupNameIndex = cursor.getColumnIndex("group_name")
                        val results = ArrayList<SearchResultModel>(cursor.count)
                        do {
                            // Each row becomes a TemplateModel read through the cached column
                            // indexes and is paired with its group name.
                            val template = TemplateModel(dbHelper.context, cursor, columnIndex)
                            results.add(SearchResultModel(template, cursor.getString(groupNameIndex)))
                        } while (cursor.moveToNext())
                        results
                    } else {
                        emptyList()
                    }
                }
            }

            // The isActive check drops results from a job that a newer call cancelled meanwhile,
            // so stale rows never replace newer ones.
            withContext(Dispatchers.Main) {
                if (isActive) {
                    showSearchList()

                    val adapter = searchAdapter!!
                    adapter.items = list
                    adapter.searchQuery = query
                    adapter.refreshRange(-1, -1)

                    // An empty adapter hides the list and shows the nothing-found view instead.
                    if (adapter.itemCount <= 0) {
                        searchList.visibility = View.INVISIBLE
                        nothingFoundView.visibility = View.VISIBLE
                    }

                    // The group adapter is attached only once, on the first delivered search.
                    if (searchList.adapter == null) {
                        searchList.adapter = groupAdapter
                    }
                }
            }
        }
        searchJob = job
    }

    /**
     * Shows the filter's localized label, or hides filterView when the filter is null, then reruns
     * the search with the last text so the results reflect the new filter.
     */
    fun onFilterSelected(filter: SearchFilterModel?) {
        filterModel = filter
        UtilsCommon.resetView(filterView)
        if (filter != null) {
            filterView.text = LocalizedString.getLocalized(context, filter.text)
            filterView.visibility = View.VISIBLE
        } else {
            filterView.visibility = View.GONE
        }

        performSearch(mLastTrimmedText)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: ConfigSettingsChangedEvent) {
        if (UtilsCommon.isDead(this)) return

        performSearch(mLastTrimmedText)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null filter is saved as null and restores to no filter.
        outState.putParcelable(FILTER_MODEL_KEY, filterModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // handle is a @Subscribe method and receives events only while this fragment is registered
        // with the event bus.
        EventBusUtils.bindToFragment(this)

        // Restore the filter before onFilterSelected, which runs the first search.
        filterModel = savedInstanceState?.getParcelable(FILTER_MODEL_KEY)

        filterView.setOnClickListener(FxSearchClickListener(this))

        val adapter = FxSearchListAdapter(context, SearchResultClickListener(this, context))
        searchAdapter = adapter
        // The group adapter holds searchAdapter as its only child.
        groupAdapter = GroupRecyclerViewAdapter(TAG, listOf(adapter))

        // Runs the first search, using the restored filter or none.
        onFilterSelected(filterModel)
    }
}
