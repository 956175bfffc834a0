/*
 * Loads one composition feed page by page over CompositionAPI, choosing the endpoint by FeedType
 * and paging by the id of the last doc received. The first fetch after initialized is cleared
 * reads tab or category options, repeat models and sort from DbHelper, and later fetches reuse
 * them. Each fetch first refetches or drops cached docs whose ids DocChangeObserver collected. It
 * then returns that patched list, or adds a new page with templates joined, duplicates and blocked
 * users dropped, repeats filled and sorting applied. needNextPage and lastPageEmpty carry paging
 * state between calls, and the companion holds the content URIs and the template-joining helper.
 */
package com.velvador.photostudio.loaders

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.CompositionAPI.Doc
import com.velvador.photostudio.client.CompositionAPI.Step
import com.velvador.photostudio.client.CompositionAPI.User
import com.velvador.photostudio.db.BlockedUserSource
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.exceptions.ErrorServerResponse
import com.velvador.photostudio.exceptions.HighLoadServerResponse
import com.velvador.photostudio.exceptions.IllegalServerAnswer
import com.velvador.photostudio.exceptions.UnauthorizedResponse
import com.velvador.photostudio.fragments.CompositionFragment
import com.velvador.photostudio.fragments.FeedFragment.FeedMode
import com.velvador.photostudio.fragments.FeedFragment.FeedType
import com.velvador.photostudio.models.CompositionStep
import com.velvador.photostudio.models.DocModel
import com.velvador.photostudio.models.FeedResult
import com.velvador.photostudio.models.RepeatModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.TypedContent
import com.velvador.photostudio.models.config.Content.Screen.HeaderOptions
import com.velvador.photostudio.models.config.Content.Screen.Options
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.config.Sort
import com.velvador.photostudio.models.gson.Helper
import com.velvador.photostudio.utils.Sorter
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon

import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import retrofit2.Call
import retrofit2.Response

/**
 * The base URI comes from feedUriFor, so USER, TAB, CHILDREN and CATEGORY loaders get one URI per
 * sourceId. Any FeedType that feedUriFor does not list throws IllegalArgumentException during
 * construction.
 */
open class FeedLoader(
    context: Context,
    api: CompositionAPI,
    type: FeedType,
    @JvmField val sourceId: Int,
    @JvmField val tabId: Int,
    @JvmField val sortKey: String?,
    @JvmField val tag: String?,
    @JvmField val searchQuery: String?,
    @JvmField val templateId: Long,
    @JvmField val feedMode: FeedMode?
) : RetrofitLoader<FeedResult, CompositionAPI>(context, api, feedUriFor(type, sourceId)) {
    /**
     * Separate from the base class contentObserver: it watches docUri and its descendants, is
     * registered in onStartLoading and is unregistered in onReset.
     */
    @JvmField
    var observer2: ContentObserver? = null
    /**
     * Backed by ConcurrentHashMap because ids are added on the main looper by DocChangeObserver
     * while fetchFeed copies and clears the set.
     */
    @JvmField
    var changedDocIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * Mutable: a SERVER fetch replaces it with the type the server reports, or with
     * CompositionFragment.fallbackFeedType on failure, so later fetches take that type's branch.
     */
    @JvmField
    var feedType: FeedType = type

    /**
     * Filled at initialization, by category for CATEGORY and by tab otherwise, and passed to
     * RepeatModel.fillContentList for every new page.
     */
    @JvmField
    var repeatModels: ArrayList<RepeatModel>? = null
    /**
     * Stays null when no getSort call applies or when the call throws.
     */
    @JvmField
    var sort: Sort? = null
    /**
     * Set only from a CHILDREN response.
     */
    @JvmField
    var originalAuthor: User? = null

    /**
     * Guards the DbHelper setup in fetchFeed; it becomes true only after the options, repeats and
     * sort have all been read without an escaping exception.
     */
    @JvmField
    var initialized = false
    /**
     * Read from the options JSON and used only by the TAB and CATEGORY branch through api.urlFeed.
     */
    @JvmField
    var feedUrl: String? = null
    /**
     * Stored from the same options; nothing in this class reads it.
     */
    @JvmField
    var tagsUrl: String? = null
    @JvmField
    var headerOptions: HeaderOptions? = null

    /**
     * Keyed by template step id as Int; cleared at each initialization and extended by
     * DbHelper.fetchTemplateModels with ids not yet present.
     */
    @JvmField
    val templateModels = HashMap<Int, TemplateModel>()
    /**
     * Set when a page is empty after dropping ids already cached; while it is set and cached data
     * exists, fetchFeed returns the cache without a request.
     */
    @JvmField
    var lastPageEmpty = false
    /**
     * When true, fetchFeed takes the cached nextOffsetId as the request offset and keeps the
     * cached list in front of the new page. It is also set internally when a whole page came only
     * from blocked users.
     */
    @JvmField
    var needNextPage = false


    /**
     * Clears initialized only when no follow-up page is pending, so the next fetch rereads
     * options, repeats and sort from DbHelper.
     */
    override fun onContentChanged() {
        if (!needNextPage) {
            initialized = false
        }
        super.onContentChanged()
    }

    /**
     * Unregisters each observer only if it exists, then drops the base class response;
     * changedDocIds is not cleared here.
     */
    public override fun onReset() {
        if (observer2 != null) context.contentResolver.unregisterContentObserver(observer2!!)
        observer2 = null
        if (contentObserver != null) context.contentResolver.unregisterContentObserver(contentObserver)
        contentObserver = null
        response = null
    }

    /**
     * The null check keeps repeated starts from registering observer2 more than once; only onReset
     * nulls it again.
     */
    public override fun onStartLoading() {
        super.onStartLoading()
        if (observer2 == null) {
            observer2 = DocChangeObserver()
            context.contentResolver.registerContentObserver(docUri, true, observer2!!)
        }
    }

    @Throws(IOException::class)
    override fun fetch(api: CompositionAPI): FeedResult? {
        return fetchFeed(api, data)
    }

    @Throws(IOException::class)
    fun fetchFeed(api: CompositionAPI, cachedData: FeedResult?): FeedResult? {
        if (!initialized) {
            val dbHelper = DbHelper.getInstance(context)

                // The template cache is rebuilt at each initialization, so models loaded under
                // earlier settings are not reused.
                templateModels.clear()
                var optionsJson: String? = null
                // Only TAB with a positive tabId and CATEGORY with a positive sourceId read
                // options; every other case leaves feedUrl as it was.
                if (feedType == FeedType.TAB && tabId > 0) {
                    optionsJson = dbHelper.getTabExtras(tabId)
                } else if (feedType == FeedType.CATEGORY) {
                    optionsJson = if (sourceId > 0) dbHelper.getGroupExtras(sourceId) else null
                }
                optionsJson?.let {
                    // If the JSON parses to null or has no url, the empty check throws and
                    // initialized stays false, so the next fetch tries again.
                    val options: Options? = Options::class.java.cast(Helper.getConfigGson().fromJson(it, Options::class.java))
                    val url = options?.url
                    val tagsUrl = options?.tagsUrl
                    val header = options?.header
                    if (TextUtils.isEmpty(url)) {
                        throw IllegalArgumentException("Feed url is empty")
                    } else {
                        this.feedUrl = url
                        this.tagsUrl = tagsUrl
                        this.headerOptions = header
                    }
                }
                // Every type except CATEGORY loads repeats by tabId, even when tabId is zero or
                // less.
                this.repeatModels = if (feedType == FeedType.CATEGORY) RepeatModel.getByCategory(
                    context,
                    dbHelper,
                    sourceId,
                    sortKey
                ) else RepeatModel.getByTab(context, dbHelper, tabId, sortKey)
                // The two getSort calls cover disjoint feed types; an exception is printed and
                // leaves sort unchanged.
                if (tabId > 0 && (feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT || feedType == FeedType.SERVER)) {
                    try {
                        this.sort = dbHelper.getSort(false, tabId)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                if (sourceId > 0 && feedType == FeedType.CATEGORY) {
                    try {
                        this.sort = dbHelper.getSort(true, sourceId)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                this.initialized = true

        }
        // Snapshot, then clear, so ids that arrive after this point are handled by the next load.
        val changes = ArrayList(changedDocIds)
        changedDocIds.clear()
        val origForChanges: MutableList<TypedContent>? = cachedData?.list
        
        // Without a pending next page the offset is null, which means the first page is fetched
        // and the cached list is not kept in front of it.
        val origOffsetForChanges = if (needNextPage && cachedData != null) cachedData.nextOffsetId else null
        needNextPage = false
        // Each changed doc in the cache is refetched with a blocking call. A null body removes it;
        // otherwise the loaded Doc is stored through doc.doc.set, in place.
        if (!UtilsCommon.isEmpty(origForChanges) && !UtilsCommon.isEmpty(changes)) {
            val iterator = origForChanges!!.iterator()
            while (iterator.hasNext()) {
                val doc = iterator.next()
                if (doc is DocModel && changes.contains(doc.id)) {
                    val loadedDoc = api.fetchDoc(doc.id).execute().body()
                    if (loadedDoc != null) {
                        doc.doc.set(loadedDoc)
                    } else {
                        iterator.remove()
                    }
                }
            }
            // With no pending page the patched cache is returned without a page request; e.g.
            // cache [A,B,C] with B changed and refetched as null gives [A,C] with the old
            // nextOffsetId.
            if (origOffsetForChanges == null) return FeedResult(ArrayList(origForChanges), cachedData!!.nextOffsetId)
        }
        // Non-null only when a follow-up page is pending and the cache has items; its list is what
        // the new page gets appended to.
        val cachedOrig = if (!UtilsCommon.isEmpty(origForChanges) && origOffsetForChanges != null)
            FeedResult(ArrayList(origForChanges), cachedData!!.nextOffsetId) else null
        val cached = cachedOrig?.list
        // An earlier empty page means the server has nothing further, so the cache is returned
        // without a request.
        if (lastPageEmpty && cachedOrig != null) {
            return cachedOrig
        }
        var nextOffset: MutableList<Doc>?
        val call: Call<*>
        lastPageEmpty = false
        // On success, SERVER returns a first page with no dedup, repeats or sorting, and blocked
        // docs are removed inside joinTemplates. Any failure falls through to the when below with
        // the fallback type.
        if (feedType == FeedType.SERVER) {
            try {
                val response = api.defaultFeed().execute().body()!!
                // The response type is uppercased with Locale.US before valueOf; e.g. "best"
                // becomes BEST. An unknown name throws and leads to the fallback.
                feedType = FeedType.valueOf(response.type.uppercase(Locale.US))
                val docs = response.feed

                val nextOffsetId = lastDocId(docs)
                joinTemplates(docs, true)
                sendLoadAnalytics()
                return FeedResult(DocModel.docListToModels(docs), nextOffsetId)
            } catch (e: Throwable) {
                e.printStackTrace()
                feedType =
                    CompositionFragment.fallbackFeedType
            }
        } else if (feedType == FeedType.TEASER) {
            // Unlike SERVER, exceptions and a null body here propagate to the caller.
            val docs = api.teaserFeed().execute().body()!!
            val nextOffsetId = lastDocId(docs)
            joinTemplates(docs, true)
            sendLoadAnalytics()
            return FeedResult(DocModel.docListToModels(docs), nextOffsetId)
        }
        // Branches that need a positive sourceId, a non-empty tag or a templateId other than -1
        // yield null when it is missing, which is reported below as Bad FeedType.
        val tempCall: Call<*>? = when (feedType) {
            FeedType.BEST -> {
                // A non-empty URL from Settings overrides the default endpoint; the same pattern
                // applies to RECENT and TRENDING.
                val feedBestUrl: String? = Settings.getFeedBestUrl(context)
                if (TextUtils.isEmpty(feedBestUrl)) api.bestFeed(origOffsetForChanges)
                else api.bestFeed(feedBestUrl, origOffsetForChanges)
            }
            FeedType.RECENT -> {
                val feedRecentUrl: String? = Settings.getFeedRecentUrl(context)
                if (TextUtils.isEmpty(feedRecentUrl)) api.recentFeed(origOffsetForChanges) else api.recentFeed(
                    feedRecentUrl,
                    origOffsetForChanges
                )
            }
            FeedType.ME -> api.meFeed(feedMode, origOffsetForChanges)
            FeedType.COLLECTION -> api.meCollection(origOffsetForChanges)
            FeedType.USER -> if (sourceId > 0) api.userFeed(
                sourceId,
                feedMode,
                origOffsetForChanges
            ) else null
            FeedType.CHILDREN -> if (sourceId > 0) api.childrenFeed(
                sourceId,
                origOffsetForChanges
            ) else null
            FeedType.TRENDING -> {
                val feedTrendingUrl: String? = Settings.getFeedTrendingUrl(context)
                if (TextUtils.isEmpty(feedTrendingUrl)) api.trendingFeed(origOffsetForChanges) else api.trendingFeed(
                    feedTrendingUrl,
                    origOffsetForChanges
                )
            }
            FeedType.HASHTAG_URL -> if (TextUtils.isEmpty(tag)) null else api.searchFeedUrl(
                searchQuery,
                origOffsetForChanges,
                tag
            )
            FeedType.HASHTAG_BEST -> if (TextUtils.isEmpty(tag)) null else api.searchFeedBest(
                origOffsetForChanges,
                tag
            )
            FeedType.HASHTAG_RECENT -> if (TextUtils.isEmpty(tag)) null else api.searchFeedRecent(
                origOffsetForChanges,
                tag
            )
            FeedType.TAB, FeedType.CATEGORY -> api.urlFeed(feedUrl, origOffsetForChanges)
            FeedType.EFFECT -> if (templateId == -1L) null else api.templateFeed(
                templateId,
                origOffsetForChanges
            )
            else -> throw IllegalArgumentException("Bad FeedType")
        }
        if (tempCall == null) {
            throw IllegalArgumentException("Bad FeedType")
        } else {
            call = tempCall
            val response: retrofit2.Response<*> = try {
                call.execute()
            } catch (rethrow: Exception) {
                // A transport failure on the first page of BEST, RECENT or TRENDING while the
                // network is available becomes HighLoadServerResponse; otherwise the original
                // exception is rethrown.
                throw (if (isHighLoadFirstPage(origOffsetForChanges)) HighLoadServerResponse(rethrow.message) else rethrow)
            }
            if (!response.isSuccessful) {
                // A 401 always maps to UnauthorizedResponse, whatever the high-load check would
                // give.
                throw (if (response.code() == 401) UnauthorizedResponse(response) else (if (isHighLoadFirstPage(
                        origOffsetForChanges
                    )
                ) HighLoadServerResponse(response) else ErrorServerResponse(response)))
            } else {
                nextOffset = null
                // The CHILDREN body wraps its doc list together with originalAuthor; the other
                // types return the list directly.
                if (feedType == FeedType.CHILDREN) {
                    val result = response.body() as CompositionAPI.ChildResult
                    originalAuthor = result.originalAuthor
                    nextOffset = result.feed
                } else {
                    @Suppress("UNCHECKED_CAST")
                    nextOffset = response.body() as MutableList<Doc>?
                }
                if (nextOffset == null) {
                    throw IllegalServerAnswer()
                } else {
                    val docs: MutableList<Doc> = nextOffset

                    // Taken before dedup and blocked-user removal, so the next offset still points
                    // past every doc the server sent.
                    val nextOffsetId = lastDocId(docs)
                    // skipBlocked is false here so that blocked users are removed only after the
                    // emptiness check below, which lets a page of blocked users be told apart from
                    // an empty page.
                    joinTemplateModels(context, templateModels, docs, false)
                    sendLoadAnalytics()
                    // skip counts cached DocModels with a non-null id, duplicates included, and is
                    // passed to fillContentList.
                    var skip = 0
                    if (!UtilsCommon.isEmpty(cached)) {
                        val ci = cached!!.iterator()
                        val cachedIds: HashSet<Long> = HashSet(cached.size)
                        while (ci.hasNext()) {
                            val t: TypedContent = ci.next()
                            if ((t as? DocModel)?.id?.let { cachedIds.add(it) } != null) skip++
                        }
                        // Drops new docs already in the cache; e.g. cached ids {5,6} and a page
                        // [6,7,8] leave [7,8].
                        val docIterator = docs.iterator()
                        while (docIterator.hasNext()) {
                            val doc = docIterator.next()
                            if (doc != null && cachedIds.contains(doc.id)) docIterator.remove()
                        }
                    }
                    // Measured after dedup but before blocked removal, so a page of blocked users
                    // does not mark the feed as finished.
                    lastPageEmpty = UtilsCommon.isEmpty(docs)
                    BlockedUserSource.removeBlockedUsers(context, docs)

                    // the page had docs, but all of them were from blocked users
                    var needNextPage1 = !lastPageEmpty && UtilsCommon.isEmpty(docs)

                    val feed = DocModel.docListToModels(docs)
                    RepeatModel.fillContentList(feed, repeatModels, skip)
                    // Sorting covers only the new page; the cached items are placed in front of it
                    // afterwards, unchanged.
                    Sorter.sort(context, feed, sort, sortKey)
                    if (!UtilsCommon.isEmpty(cached)) {
                        feed.addAll(0, cached!!)
                    }
                    val loadedData = FeedResult(feed, nextOffsetId)
                    needNextPage = needNextPage1
                    // The recursion gets loadedData as its cache with needNextPage set, so it
                    // requests from nextOffsetId and appends to everything loaded so far.
                    return if (needNextPage1) fetchFeed(api, loadedData) else loadedData
                }
            }
        }
    }

    /**
     * True only for a first-page request (null offset) of BEST, RECENT or TRENDING while
     * UtilsCommon reports the network as available.
     */
    fun isHighLoadFirstPage(origOffsetForChanges: Long?): Boolean {
        return (origOffsetForChanges == null
                && (feedType == FeedType.BEST || feedType == FeedType.RECENT || feedType == FeedType.TRENDING)
                && UtilsCommon.isNetworkAvailable(
            context
        ))
    }

    /**
     * Uses the loader's own template cache; with skipBlocked true, docs from blocked users are
     * removed from docs in place.
     */
    fun joinTemplates(docs: MutableList<out Doc?>, skipBlocked: Boolean) {
        joinTemplateModels(context, templateModels, docs, skipBlocked)
    }

    /**
     * Called once per page that is returned or appended, with the current feedType, which after
     * SERVER is the resolved type.
     */
    fun sendLoadAnalytics() {
        AnalyticsEvent.logCompositionList(context, feedType, tag)
    }

    /**
     * Its callbacks are posted to the main looper.
     */
    inner class DocChangeObserver :
        ContentObserver(Handler(Looper.getMainLooper())) {
        /**
         * A change with no URI drops per-doc tracking and any pending page, so the next load
         * re-initializes and fetches the first page.
         */
        override fun onChange(selfChange: Boolean) {
            needNextPage = false
            changedDocIds.clear()
            onContentChanged()
        }

        /**
         * Takes the trailing numeric segment as the doc id, e.g. a URI ending in /42 adds 42. A
         * null URI or a non-numeric tail falls back to a full reload as above.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            try {
                val changedDocId = ContentUris.parseId(uri!!)
                changedDocIds.add(changedDocId)
                onContentChanged()
            } catch (e: Throwable) {
                e.printStackTrace()
                needNextPage = false
                changedDocIds.clear()
                onContentChanged()
            }
        }
    }

    companion object {
        /**
         * Types without their own branch, and any not listed, throw here, so such loaders cannot
         * be constructed.
         */
        private fun feedUriFor(type: FeedType, sourceId: Int): Uri {
            when (type) {
                FeedType.EFFECT -> return effectUri
                FeedType.BEST -> return bestFeedUri
                FeedType.RECENT -> return recentFeedUri
                FeedType.ME -> return meFeedUri
                FeedType.COLLECTION -> return meCollectionUri
                FeedType.TRENDING -> return trendingFeedUri
                FeedType.USER -> return Utils.buildContentUri("feed/user/$sourceId")
                FeedType.TAB -> return Utils.buildContentUri("feed/tab/$sourceId")
                FeedType.HASHTAG_URL -> return searchUrlFeedUri
                FeedType.HASHTAG_BEST -> return searchBestFeedUri
                FeedType.HASHTAG_RECENT -> return searchRecentFeedUri
                FeedType.TEASER -> return teaserFeedUri
                FeedType.CHILDREN -> return Utils.buildContentUri("feed/children/$sourceId")
                FeedType.CATEGORY -> return Utils.buildContentUri("feed/category/$sourceId")
                FeedType.SERVER -> return feedUri
                else -> throw IllegalArgumentException("feedType")
            }
        }

        /**
         * Observed with descendants, so per-doc URIs under it reach DocChangeObserver with their
         * id.
         */
        @JvmField
        val docUri: Uri = Utils.buildContentUri("d/")
        @JvmField
        val feedUri: Uri = Utils.buildContentUri("feed")
        @JvmField
        val bestFeedUri: Uri = Utils.buildContentUri("feed/best")
        @JvmField
        val recentFeedUri: Uri = Utils.buildContentUri("feed/recent")
        @JvmField
        val trendingFeedUri: Uri = Utils.buildContentUri("feed/trending")
        @JvmField
        val teaserFeedUri: Uri = Utils.buildContentUri("feed/teaser")
        @JvmField
        val searchUri: Uri = Utils.buildContentUri("search")
        @JvmField
        val searchBestFeedUri: Uri = Utils.buildContentUri("search/feed/best")
        @JvmField
        val searchUrlFeedUri: Uri = Utils.buildContentUri("search/feed/url")
        @JvmField
        val searchRecentFeedUri: Uri = Utils.buildContentUri("search/feed/recent")
        @JvmField
        val effectUri: Uri = Utils.buildContentUri("effect")
        @JvmField
        val meUri: Uri = Utils.buildContentUri("me")
        @JvmField
        val meFeedUri: Uri = Utils.buildContentUri("me/feed")
        @JvmField
        val meCollectionUri: Uri = Utils.buildContentUri("me/collection")

        /**
         * Returns the id of the last element, or null when the list is empty or its last element
         * is null; e.g. ids [3,9,12] give 12.
         */
        @JvmStatic
        fun lastDocId(docs: List<Doc?>): Long? {
            if (!UtilsCommon.isEmpty(docs)) {
                val lastDoc = docs[docs.size - 1]
                lastDoc?.let {
                    return it.id
                }
            }
            return null
        }

        /**
         * Works in two passes: it gathers every template id that is not cached across all docs and
         * loads them in one DbHelper call, then attaches the models to each doc. A doc is removed
         * in place when it is null, has no steps, is blocked (when asked), or has a template that
         * cannot be found.
         */
        @JvmStatic
        fun joinTemplateModels(
            context: Context,
            templateModels: HashMap<Int, TemplateModel>,
            docs: MutableList<out Doc?>,
            skipBlocked: Boolean
        ) {
            if (UtilsCommon.isEmpty(docs)) return
            val dbHelper = DbHelper.getInstance(context)

                val templatesToLoad = HashSet<Int>()
                for (doc in docs) {
                    if (doc != null && doc.hasSteps()) {
                        for (step in doc.steps) {
                            if (step != null && step.type == Step.Type.template && !templateModels.containsKey(
                                    step.id.toInt()
                                )
                            ) {
                                templatesToLoad.add(step.id.toInt())
                            }
                        }
                    }
                }
                if (!templatesToLoad.isEmpty()) {
                    // Copies the set into an IntArray for DbHelper; set order decides array order.
                    val templateIds = IntArray(templatesToLoad.size)
                    var i = 0
                    val idIterator = templatesToLoad.iterator()
                    while (idIterator.hasNext()) {
                        templateIds[i++] = idIterator.next()
                    }
                    dbHelper.fetchTemplateModels(templateIds, templateModels)
                }
                val iterator = docs.iterator()
                docLoop@ while (iterator.hasNext()) {
                    val doc = iterator.next()
                    if (doc != null && doc.hasSteps()) {
                        if (skipBlocked && BlockedUserSource.isDocBlocked(context, doc)) {
                            Log.w("joinTemplateModels", "skip Blocked user " + doc.user.uid)
                            iterator.remove()
                        } else {
                            val steps = ArrayList<CompositionStep>()
                            for (step in doc.steps) {
                                if (step != null && step.type == Step.Type.template) {
                                    val model = templateModels[step.id.toInt()]
                                    if (model != null) {
                                        // steps.size is the position of this template among the
                                        // doc's template steps that have been resolved so far.
                                        doc.joinTemplate(model, steps.size)
                                        val compositionStep =
                                            doc.getCompositionStep(step, model)
                                        steps.add(compositionStep)
                                    } else {
                                        Log.w(
                                            "joinTemplateModels",
                                            (doc.id).toString() + " skip not found: " + step.id
                                                .toString() + if (step.id < 100_000L) "(PHOTOLAB)" else "(COMMUNITY)"
                                        )
                                        iterator.remove()
                                        continue@docLoop
                                    }
                                }
                            }
                            // A doc with steps but none of type template carries no models and is
                            // removed.
                            if (UtilsCommon.isEmpty(steps)) {
                                Log.w(
                                    "joinTemplateModels",
                                    (doc.id).toString() + " skip no templates"
                                )
                                iterator.remove()
                            } else {
                                doc.setTemplateModels(steps)
                            }
                        }
                    } else {
                        // Null docs and docs without steps are removed too.
                        Log.w("joinTemplateModels", "skip empty doc $doc")
                        iterator.remove()
                    }
                }
        }

        @JvmStatic
        fun notifyFeedChanged(context: Context) {
            val cr = context.contentResolver
            cr.notifyChange(feedUri, null)
            cr.notifyChange(meUri, null)
            cr.notifyChange(effectUri, null)
            cr.notifyChange(searchUri, null)
            cr.notifyChange(ProfileActivitiesLoader.CONTENT_URI, null)
        }
    }
}
