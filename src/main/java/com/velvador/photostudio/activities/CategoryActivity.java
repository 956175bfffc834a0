/*
 * Shows one category. Depending on the parceled CategoryModel, it hosts either a feed fragment or
 * a content list fragment in content_frame, then loads a toolbar theme for the same category
 * through a loader. createIntent is the entry point and picks the portrait subclass when required.
 * Without the "category" extra the activity finishes at once.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.photostudio.activities.portrait.CategoryActivityPortrait;
import com.velvador.photostudio.fragments.ContentListFragment;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.loaders.ThemeLoader;
import com.velvador.photostudio.models.CategoryModel;
import com.velvador.photostudio.models.ToolbarTheme;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class CategoryActivity extends ToolbarActivity implements Toolbar.OnMenuItemClickListener {

    public static Intent createIntent(Context context, CategoryModel category) {
        // The portrait variant is chosen when Utils.shouldHoldPortrait says so; both classes read
        // the same "category" extra.
        Class cls = Utils.shouldHoldPortrait(context) ? CategoryActivityPortrait.class : CategoryActivity.class;
        Intent intent = new Intent(context, cls);
        intent.putExtra("category", category);
        return intent;
    }

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.activity_content_container_with_loader;
    }

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.ic_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentBackgroundColor(R.attr.mainBgColor);

        final CategoryModel category =
                getIntent().getParcelableExtra("category");
        // A missing extra ends the activity before any fragment or loader is set up.
        if (category == null) {
            finish();
            return;
        }

        clearTitleImage();
        setToolbarTitle(LocalizedString.getLocalized(this, category.title), 0);
        getApplicationContext();
        setSideDrawerEnabled(true);
        boolean isFeedScreen = category.isFeedScreen();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragmentById = supportFragmentManager.findFragmentById(R.id.content_frame);
        Fragment newFragment;
        String logTag;

        // If content_frame already holds the matching fragment type, as after recreation when the
        // fragment manager restores it, the method returns without adding a new fragment.
        if (isFeedScreen) {
            if (fragmentById instanceof FeedFragment) {
                return;
            }
            // The long id is narrowed to int, and ids below 1 are rejected with an
            // IllegalArgumentException.
            int categoryId = (int) category.id;
            String legacyId = category.legacyId;
            if (categoryId < 1) {
                throw new IllegalArgumentException("categoryId");
            }
            Bundle args = new Bundle();
            FeedFragment.FeedType.CATEGORY.saveState(args);
            args.putInt("android.intent.extra.UID", categoryId);
            args.putString("legacy_id", legacyId);
            // The hashtag extra is the decimal form of the id; for example, id 42 becomes "42".
            args.putString("extra_hashtag", Long.toString(categoryId));
            newFragment = new FeedFragment();
            newFragment.setArguments(args);
            logTag = FeedFragment.TAG;
        } else {
            if (fragmentById instanceof ContentListFragment) {
                return;
            }
            Bundle args = new Bundle();
            // The same content type is passed to the theme loader below, so the list and its theme
            // refer to one category.
            args.putInt("content_type", 2300000);
            args.putInt("content_id", (int) category.id);
            args.putString("legacy_id", category.legacyId);
            args.putInt("news", category.newCount);
            // The list fragment gets the raw title, not the localized one shown on the toolbar.
            args.putString("android.intent.extra.TITLE", category.title);
            newFragment = new ContentListFragment();
            newFragment.setArguments(args);
            logTag = ContentListFragment.logTag;
        }

        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, newFragment, logTag);
        // commitAllowingStateLoss lets the replace go through even if state has already been
        // saved.
        fragmentTransaction.commitAllowingStateLoss();


        // initLoader reuses an existing loader with this id across configuration changes instead
        // of starting a new load.
        LoaderManager.getInstance(this).initLoader(89230,
                null,
                new LoaderManager.LoaderCallbacks<ToolbarTheme>() {

                    @Override
                    public Loader<ToolbarTheme> onCreateLoader(int id, Bundle args) {
                        // The theme is looked up with the same content type and category id as the
                        // list arguments.
                        return new ThemeLoader(getApplicationContext(),
                                2300000, (int) category.id);
                    }

                    @Override
                    public void onLoadFinished(Loader<ToolbarTheme> loader, ToolbarTheme theme) {
                        // A theme that arrives while the activity is finishing or destroyed is
                        // dropped.
                        if (UtilsCommon.isFinishingOrDestroyed(CategoryActivity.this)) return;
                        applyTheme(theme);
                    }

                    @Override
                    public void onLoaderReset(Loader<ToolbarTheme> loader) {

                    }
                });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return false;
        // Only the buy item is handled; it opens the pro purchase flow with source "navbarbut".
        if (item != null && item.getItemId() == R.id.buy && !UtilsCommon.isFinishingOrDestroyed(this)) {
            onBuyProClicked("navbarbut");
            return true;
        }
        return false;
    }
}
