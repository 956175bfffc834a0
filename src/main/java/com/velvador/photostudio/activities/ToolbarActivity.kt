package com.velvador.photostudio.activities

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.ImageViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.navigation.NavigationView
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.maintab.MainTabActivity
import com.velvador.photostudio.activities.portrait.AboutActivityPortrait
import com.velvador.photostudio.adapters.groups.NavigationViewHeader
import com.velvador.photostudio.livedata.SidebarTabsLiveData
import com.velvador.photostudio.models.ToolbarTheme
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import unnamed.SidebarClickListener

/**
 * Base of the screens with the app toolbar. The content container layout holds the coordinator,
 * the app bar with the toolbar (navigation button, title, progress bar, userpic) and, on some
 * screens, the side drawer; the screen's own base layout goes into base_content_parent. The
 * toolbar colours come from a [ToolbarTheme], which travels from screen to screen as an intent
 * extra (see [withThemeExtra]).
 */
abstract class ToolbarActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The theme applied last; null means the default colours.
     */
    @JvmField
    var theme: ToolbarTheme? = null

    /**
     * Null when the content container has no side drawer.
     */
    @JvmField
    var drawerWrapper: DrawerWrapper? = null

    @JvmField
    var navigationHeader: NavigationViewHeader? = null

    private var mToolbar: Toolbar? = null
    private var mProgressBar: ProgressBar? = null
    private var mUserpicView: ImageView? = null
    private var mCoordinatorLayout: CoordinatorLayout? = null
    private var mAppBarLayout: AppBarLayout? = null
    private var mToolbarMenuListener: Toolbar.OnMenuItemClickListener? = null

    var titleView: TextView? = null
        private set

    var navigationButton: ImageButton? = null
        private set

    var fullscreenLoading: View? = null
        private set

    /**
     * The colour of the toolbar icons and title: the theme's tint, else the default on-colour.
     */
    var resolvedIconColor = Color.BLACK
        private set

    var toolbarBackgroundColor = Color.WHITE
        private set

    /**
     * The outer layout: app bar, toolbar and the base_content_parent frame.
     */
    open val contentContainerLayoutRes: Int
        get() = R.layout.activity_content_container

    /** The layout that onCreate sets. */
    open fun getLayoutResource(): Int = contentContainerLayoutRes

    /**
     * The screen's own layout, inflated into base_content_parent; -1 for none.
     */
    open val baseLayoutRes: Int
        get() = -1

    val toolbarMenu: Menu?
        get() = getToolbar()?.menu

    /**
     * The toolbar's progress bar, which every toolbar layout holds.
     */
    val progressBar: ProgressBar
        get() = mProgressBar!!

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved theme wins over the one the starting screen handed on.
        var themeBundle = savedInstanceState?.getBundle(STATE_TOOLBAR_THEME)
        if (themeBundle == null) {
            themeBundle = intent?.getBundleExtra(EXTRA_TOOLBAR_THEME)
        }
        theme = ToolbarTheme.from(themeBundle)

        setContentView(getLayoutResource())
        val baseLayout = baseLayoutRes
        val baseParent = findViewById<ViewGroup?>(R.id.base_content_parent)
        if (baseLayout != -1 && baseParent != null) {
            LayoutInflater.from(this).inflate(baseLayout, baseParent, true)
        }

        mCoordinatorLayout = findViewById(R.id.coordinator_layout)
        mAppBarLayout = findViewById(R.id.app_bar_layout)
        fullscreenLoading = findViewById(R.id.fullscreen_loading)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        mToolbar = toolbar
        if (toolbar != null) {
            navigationButton = toolbar.findViewById(android.R.id.button1)
            titleView = toolbar.findViewById(R.id.toolbar_title)
            mProgressBar = toolbar.findViewById(R.id.toolbar_progress_bar)
            mUserpicView = toolbar.findViewById(R.id.toolbar_userpic)
            toolbar.setOnMenuItemClickListener(mToolbarMenuListener)
        }

        val drawerLayout = findViewById<DrawerLayout?>(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView?>(R.id.navigation_view)
        if (drawerLayout != null) {
            drawerWrapper = DrawerWrapper(drawerLayout)
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this)
                val header = NavigationViewHeader(Glide.with(this), navigationView)
                header.clickListener = SidebarClickListener(this)
                navigationHeader = header
                SidebarTabsLiveData.getInstance(applicationContext).observe(this) { tabs ->
                    navigationView.menu.removeGroup(R.id.sidebar_tabs)
                    tabs?.forEach { navigationView.menu.add(R.id.sidebar_tabs, it.id, Menu.NONE, it.getTitle(this)) }
                }
            }
        }

        initToolbar()
    }

    /**
     * Applies the theme and the screen's title; screens override it to set their own title.
     */
    open fun initToolbar() {
        applyTheme(theme)
        updateTitle()
    }

    /**
     * Sets the toolbar title and navigation button; the default shows the starting intent's
     * EXTRA_TITLE (localized), or else the activity label.
     */
    open fun updateTitle() {
        setToolbarTitle(LocalizedString.getLocalized(this, intent?.getStringExtra(Intent.EXTRA_TITLE), true) ?: title, 0)
    }

    /** Work queued for the next onResume, which runs it once. */
    @JvmField
    val pendingResumeRunnables = ArrayList<Runnable>()

    override fun onResume() {
        super.onResume()
        if (pendingResumeRunnables.isNotEmpty()) {
            val runnables = ArrayList(pendingResumeRunnables)
            pendingResumeRunnables.clear()
            for (runnable in runnables) runnable.run()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        theme?.let { outState.putBundle(STATE_TOOLBAR_THEME, it.bundle) }
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        // Activity.onPostCreate replays the window title through onTitleChanged; the toolbar keeps
        // the title that the screen set in onCreate.
        val shownTitle = titleView?.text
        super.onPostCreate(savedInstanceState)
        titleView?.text = shownTitle
        drawerWrapper?.toggle?.syncState()
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        titleView?.text = title
    }

    open fun getToolbar(): Toolbar? = mToolbar

    /** Extra space a screen keeps above its content; none unless the screen says so. */
    open fun getExtraTopOffset(): Int = 0

    open fun getCoordinatorLayout(): CoordinatorLayout? = mCoordinatorLayout

    open fun getRootCoordinator(): CoordinatorLayout? = mCoordinatorLayout

    //region Title and navigation

    /**
     * collapseRange is the scroll distance left before the app bar is collapsed: the title shows
     * fully at 0 and fades out over one toolbar height as the range grows.
     */
    open fun setToolbarTitle(title: CharSequence?, collapseRange: Int) {
        val view = titleView ?: return
        view.text = title
        val toolbarHeight = getToolbar()?.height ?: 0
        var alpha = 1f
        if (collapseRange > 0) {
            alpha = if (toolbarHeight > 0) Math.max(0f, 1f - collapseRange / toolbarHeight.toFloat()) else 0f
        }
        view.alpha = alpha
    }

    open fun setToolbarTitle(titleRes: Int) {
        setToolbarTitle(getText(titleRes), 0)
    }

    /**
     * Shows the navigation button with the given icon; a click goes back as the toolbar button.
     */
    open fun showIconButton(iconRes: Int) {
        val button = navigationButton ?: return
        button.setImageResource(iconRes)
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(resolvedIconColor))
        button.setOnClickListener {
            if (!UtilsCommon.isFinishingOrDestroyed(this@ToolbarActivity)) {
                handleBack(true)
            }
        }
        button.visibility = View.VISIBLE
    }

    /**
     * Shows the navigation button with the given icon; a click goes to the given listener.
     */
    open fun showNavigationButton(iconRes: Int, listener: View.OnClickListener?) {
        showIconButton(iconRes)
        navigationButton?.setOnClickListener(listener)
    }

    open fun setTitleClickListener(listener: View.OnClickListener?) {
        val view = titleView ?: return
        view.setOnClickListener(listener)
        view.isClickable = listener != null
    }

    /**
     * The help icon sits at the end of the title; setTitleClickListener sets what it opens.
     */
    open fun setHelpIconVisible(visible: Boolean) {
        val view = titleView ?: return
        var icon: Drawable? = null
        if (visible) {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_help)?.let { DrawableCompat.wrap(it.mutate()) }
            icon?.let { DrawableCompat.setTint(it, resolvedIconColor) }
        }
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null)
    }

    open fun loadUserpic(url: String?) {
        val userpic = mUserpicView ?: return
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        userpic.visibility = View.VISIBLE
        Glide.with(this)
            .load(Utils.parseUriOrNull(url))
            .circleCrop()
            .placeholder(R.drawable.userpic_default)
            .into(userpic)
    }

    open fun clearTitleImage() {
        val userpic = mUserpicView ?: return
        if (!UtilsCommon.isFinishingOrDestroyed(this)) {
            Glide.with(this).clear(userpic)
        }
        userpic.setImageDrawable(null)
        userpic.visibility = View.GONE
    }

    open fun setProgressVisible(visible: Boolean) {
        mProgressBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    open fun setToolbarVisibility(visibility: Int) {
        getToolbar()?.visibility = visibility
    }

    open fun invalidateToolbar() {
        val toolbar = getToolbar() ?: return
        toolbar.requestLayout()
        toolbar.invalidate()
    }

    /**
     * A hook for screens that check the deeplink data of their intent.
     */
    open fun validateDeeplinkUrl() {
    }

    //endregion

    //region Menu

    /**
     * Replaces the toolbar menu with menuRes and tints its icons with the resolved icon colour.
     */
    open fun inflateToolbarMenu(menuRes: Int) {
        val toolbar = getToolbar() ?: return
        toolbar.menu.clear()
        toolbar.inflateMenu(menuRes)
        tintMenu(toolbar.menu)
    }

    /**
     * Tints the icons of the current toolbar menu with the resolved icon colour.
     */
    open fun refreshToolbarMenu() {
        toolbarMenu?.let { tintMenu(it) }
    }

    open fun clearToolbarMenu() {
        toolbarMenu?.clear()
    }

    open fun setToolbarMenuListener(listener: Toolbar.OnMenuItemClickListener?) {
        mToolbarMenuListener = listener
        getToolbar()?.setOnMenuItemClickListener(listener)
    }

    private fun tintMenu(menu: Menu) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val icon = item.icon ?: continue
            val tinted = DrawableCompat.wrap(icon.mutate())
            DrawableCompat.setTint(tinted, resolvedIconColor)
            item.icon = tinted
        }
    }

    //endregion

    //region Theme and app bar

    /**
     * Colours the app bar, title, navigation button, menu icons and status bar; null colours of
     * the theme fall back to the app's default ones.
     */
    open fun applyTheme(theme: ToolbarTheme?) {
        this.theme = theme
        toolbarBackgroundColor = theme?.toolbarColor
            ?: MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimaryContainer, Color.WHITE)
        resolvedIconColor = theme?.toolbarTintColor
            ?: MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnPrimaryContainer, Color.BLACK)
        setAppBarColor(toolbarBackgroundColor)
        titleView?.setTextColor(resolvedIconColor)
        navigationButton?.let { ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(resolvedIconColor)) }
        refreshToolbarMenu()
        val statusBarColor = theme?.statusBarColor
        if (statusBarColor != null) {
            setStatusBarColor(statusBarColor)
        } else {
            setDefaultStatusBarColor()
        }
    }

    open fun setAppBarColor(color: Int) {
        val appBar: View? = mAppBarLayout ?: getToolbar()
        appBar?.setBackgroundColor(color)
    }

    /**
     * force sets the state at once; otherwise the change is animated.
     */
    open fun setAppBarExpanded(expanded: Boolean, force: Boolean) {
        mAppBarLayout?.setExpanded(expanded, !force)
    }

    /**
     * Paints the content background with the colour of the given theme attribute.
     */
    open fun setContentBackgroundColor(colorAttr: Int) {
        val value = TypedValue()
        if (!getTheme().resolveAttribute(colorAttr, value, true)) return
        val color = if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
        val content: View = findViewById(R.id.base_content_parent) ?: window.decorView
        content.setBackgroundColor(color)
    }

    /**
     * Shows the full-screen loading view while loading; onLoadingHidden follows when a shown
     * loading view goes away.
     */
    open fun updateLoadingState(isLoading: Boolean) {
        val loading = fullscreenLoading ?: return
        val wasShown = loading.visibility == View.VISIBLE
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (wasShown && !isLoading) {
            onLoadingHidden()
        }
    }

    open fun onLoadingHidden() {
    }

    //endregion

    //region Side drawer

    open fun setSideDrawerEnabled(enabled: Boolean) {
        drawerWrapper?.drawerLayout?.setDrawerLockMode(
            if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        )
    }

    /**
     * Called when the side panel opens (true) or closes (false). An open panel closes the
     * toolbar's popup menus.
     */
    open fun onSidePanelChanged(active: Boolean) {
        if (active) {
            onToolbarDestroy()
        }
    }

    open fun onToolbarDestroy() {
        getToolbar()?.dismissPopupMenus()
    }

    open fun trackSidebarOpen(type: AnalyticsEvent.SidebarActionType?) {
        val builder = EventParams.builder()
        builder.putString("action", type?.name)
        AnalyticsWrapper.getAnalyticManager(this).sendEvent("sidebar_open", builder.params, false)
    }

    open fun refreshNavigationHeader() {
        navigationHeader?.updateHeader()
    }

    /**
     * Refreshes the drawer header; closeDrawer also closes an open drawer.
     */
    open fun updateNavigationState(animate: Boolean, closeDrawer: Boolean) {
        refreshNavigationHeader()
        if (closeDrawer) {
            drawerWrapper?.drawerLayout?.closeDrawer(GravityCompat.START, animate)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        updateNavigationState(true, true)
        if (item.itemId == R.id.about) {
            val about = if (Utils.shouldHoldPortrait(this)) AboutActivityPortrait::class.java else AboutActivity::class.java
            startActivity(withThemeExtra(this, Intent(this, about)))
        } else if (item.groupId == R.id.sidebar_tabs) {
            startActivity(withThemeExtra(this, MainTabActivity.createIntent(this, item.itemId, item.itemId, null)))
        }
        return true
    }

    open fun shouldShowNewProfile(): Boolean = isNewProfileEnabled(this)

    /**
     * The side drawer of the screen with its toggle. Opens are logged with the action that
     * opened the drawer.
     */
    inner class DrawerWrapper(@JvmField val drawerLayout: DrawerLayout) : DrawerLayout.SimpleDrawerListener() {
        @JvmField
        val toggle: ActionBarDrawerToggle = ActionBarDrawerToggle(this@ToolbarActivity, drawerLayout, 0, 0)
        private var pendingAction: AnalyticsEvent.SidebarActionType? = null

        init {
            drawerLayout.addDrawerListener(toggle)
            drawerLayout.addDrawerListener(this)
        }

        val isDrawerOpen: Boolean
            get() = drawerLayout.isDrawerOpen(GravityCompat.START)

        fun openDrawer(type: AnalyticsEvent.SidebarActionType?) {
            pendingAction = type
            drawerLayout.openDrawer(GravityCompat.START)
        }

        fun closeDrawer() {
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        /**
         * An action chosen in the sidebar: logged, then the drawer closes.
         */
        fun onSidebarAction(type: AnalyticsEvent.SidebarActionType?) {
            val builder = EventParams.builder()
            builder.putString("action", type?.name)
            AnalyticsWrapper.getAnalyticManager(this@ToolbarActivity).sendEvent("sidebar_action", builder.params, false)
            closeDrawer()
        }

        override fun onDrawerOpened(drawerView: View) {
            val type = pendingAction ?: AnalyticsEvent.SidebarActionType.swipe
            pendingAction = null
            refreshNavigationHeader()
            trackSidebarOpen(type)
            onSidePanelChanged(true)
        }

        override fun onDrawerClosed(drawerView: View) {
            onSidePanelChanged(false)
        }
    }

    //endregion

    companion object {
        const val EXTRA_TOOLBAR_THEME = "toolbar_theme"
        private const val STATE_TOOLBAR_THEME = "toolbar_theme_state"

        /**
         * Hands the toolbar theme of the calling screen on to the screen the intent starts.
         */
        @JvmStatic
        fun withThemeExtra(context: Context?, intent: Intent): Intent {
            val theme = (context as? ToolbarActivity)?.theme
            if (theme != null) {
                intent.putExtra(EXTRA_TOOLBAR_THEME, theme.bundle)
            }
            return intent
        }

        @JvmStatic
        fun isNewProfileEnabled(context: Context?): Boolean =
            context != null && Settings.isShowNewProfile(context)

        /**
         * The button (floating button) colour of the theme, or null without one.
         */
        @JvmStatic
        fun getButtonColor(context: Context?): Int? = (context as? ToolbarActivity)?.theme?.buttonColor

        /**
         * The colour of the button's icon or text, or null without one.
         */
        @JvmStatic
        fun getButtonContentColor(context: Context?): Int? = (context as? ToolbarActivity)?.theme?.buttonContent
    }
}
