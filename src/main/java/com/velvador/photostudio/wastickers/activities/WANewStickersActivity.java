/*
 * Shows a grid of stickers built from a config that a loader delivers asynchronously. onCreate
 * sets up the RecyclerView, wraps the sticker adapter in a group adapter and starts the loader.
 * onLoadFinished hands the config to applyConfig, which stores it, finishes the screen if the
 * config is invalid, and otherwise fills the adapter through loadStickers. A stickers-changed
 * event on the main thread reruns loadStickers against the stored config, so the list is rebuilt
 * without loading the config again. The screen closes itself whenever the config is invalid or
 * yields no stickers.
 */
package com.velvador.photostudio.wastickers.activities;

import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.velvador.photostudio.loaders.WAConfigLoader;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.wastickers.SNDStickerAdapter;
import com.velvador.photostudio.wastickers.SNDStickersChangedEvent;
import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CreateStickersClickListener;
import unnamed.StickerItemClickListener;

public class WANewStickersActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks {
    public static final String TAG = UtilsCommon.getTag(WANewStickersActivity.class.getSimpleName());

    /**
     * Set by applyConfig and null until the loader delivers, so loadStickers does nothing before
     * then.
     */
    public WAConfig config;
    /**
     * Created in onCreate; loadStickers dereferences it without a null check.
     */
    public SNDStickerAdapter stickerAdapter;

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.wa_new_activity;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(SNDStickersChangedEvent event) {
        // Skipped once the activity is closing, so no adapter work runs on a screen that is going
        // away.
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }
        loadStickers();
    }


    @Override
    public void updateTitle() {
        setToolbarTitle(R.string.wa_stickers_new_header);
        showIconButton(R.drawable.ic_back);
    }

    public void applyConfig(WAConfig config) {
        this.config = config;
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        // An invalid config, including a null one from the loader, ends the screen instead of
        // showing an empty grid.
        if (!WAConfig.isValid(config)) {
            finish();
            return;
        }

        loadStickers();
    }

    public final void loadStickers() {
        if (config == null) {
            return;
        }
        // The sticker list is rebuilt in full from the config on every call, and an empty or null
        // result closes the screen.
        ArrayList<WAImage> stickers = SNDStickersModel.load(this).fromConfig(config);
        if (UtilsCommon.isEmpty(stickers)) {
            finish();
            return;
        }
        // Replace the adapter items, keeping the current click listener
        SNDStickerAdapter adapter = this.stickerAdapter;
        OnItemClickListener listener = adapter.clickListener;
        // Read before the images are swapped, so refreshFrom receives the size of the previous
        // contents.
        int oldItemCount = adapter.getItemCount();
        adapter.images = stickers;
        adapter.clickListener = listener;
        adapter.refreshFrom(oldItemCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentBackgroundColor(R.attr.mainBgColor);
        EventBusUtils.bindToActivity(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Three columns normally, or five when the landscape boolean resource is true.
        int spanCount = getResources().getBoolean(com.velvador.stickers.R.bool.landscape) ? 5 : 3;
        // The same 8 dp pixel value is passed to the decoration twice.
        int spacing = UtilsCommon.dpToPx(8);
        FullSpanGridSpacingItemDecoration decor = new FullSpanGridSpacingItemDecoration(spanCount, spacing, true, spacing, false);
        final FullSpanGridLayoutManager layoutManager = new FullSpanGridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(getRecycledViewPool());
        recyclerView.addItemDecoration(decor);

        View createStickers = findViewById(R.id.create_stickers);
        createStickers.setOnClickListener(new CreateStickersClickListener(this));

        stickerAdapter = new SNDStickerAdapter(this, new StickerItemClickListener(this, createStickers));
        // The sticker adapter is the only section of the group adapter, and the group adapter is
        // what the RecyclerView holds.
        recyclerView.setAdapter(new GroupRecyclerViewAdapter(TAG, Collections.singletonList(stickerAdapter)));

        // initLoader reuses an existing loader with this id, so after recreation an already loaded
        // config is delivered to onLoadFinished again instead of being reloaded.
        LoaderManager.getInstance(this).initLoader(84621, null, this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast relies on onCreateLoader returning a WAConfigLoader.
        applyConfig((WAConfig) data);
    }

    @Override
    public Loader<WAConfig> onCreateLoader(int id, Bundle args) {
        return new WAConfigLoader(this);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
