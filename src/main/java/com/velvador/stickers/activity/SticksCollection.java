/*
 * Runs a sticker picking screen: StickersFragment fills content_frame, a SimpleImageSelectorImpl
 * holds the chosen URIs, and the apply button returns them as EXTRA_STREAM. Tapping a sticker from
 * a group that is not loaded opens AskDialogFrag. buyStickerGroup either starts loader 1003 to
 * download a paid-up group or opens a market intent. Download progress arrives as sticky
 * StickLoadProgressEvent posts and drives a ProgressDialog. A finished load toggles its URI into
 * the selection and records it as recent. Selection, loader arguments, progress and occupied count
 * survive recreation through the saved state.
 */
package com.velvador.stickers.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.data.RecentSticker;
import com.velvador.stickers.data.StickerCollectionSource;
import com.velvador.stickers.events.StickLoadProgressEvent;
import com.velvador.stickers.fragments.AskDialogFrag;
import com.velvador.stickers.fragments.StickersFragment;
import com.velvador.stickers.loaders.PrepareImageLoader;
import com.velvador.stickers.loaders.RemoteStickerCollectionLoader;
import com.velvador.stickers.models.ImageSelector;
import com.velvador.stickers.models.SimpleImageSelectorImpl;
import com.velvador.stickers.models.StickersGroup;
import com.velvador.stickers.service.StickInstallReceiver;
import com.velvador.stickers.sync.SyncStickerService;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.StickerMarket;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SticksCollection extends BaseActivity implements
        ImageSelector, LoaderManager.LoaderCallbacks {

    /**
     * Keys for the saved state bundle; OCCUPIED_COUNT is also read from the launch intent as an
     * extra.
     */
    private static final String LOADER_BUNDLE = "EXTRA_STICKER_LOADER_BUNDLE";
    private static final String PROGRESS_CURRENT = "EXTRA_PROGRESS_CURRENT";
    private static final String PROGRESS_MAX = "EXTRA_PROGRESS_MAX";
    private static final String OCCUPIED_COUNT = "EXTRA_OCCUPIED_COUNT";

    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
    }

    public Toolbar toolbar;
    public TextView countView;
    public SimpleImageSelectorImpl imageSelector;

    /**
     * Keeps the toolbar progress bar in step with the "is_syncing" flag in the "stick_sync"
     * preferences; registered in onCreate and unregistered in onDestroy.
     */
    public ContentObserver syncObserver;

    /**
     * Non-null while a remote load is pending. It is saved so the load can resume after
     * recreation, and cleared when the load finishes, resets or is cancelled with back.
     */
    public Bundle loaderArgs;

    /**
     * Group that taps and buy requests act on; toggleImageUri and buyStickerGroup do nothing with
     * a null group.
     */
    public StickersGroup stickersGroup;
    /**
     * Created lazily by updateProgress and set to null by dismissProgressDialog, so a non-null
     * value means a progress display is active.
     */
    public ProgressDialog progressDialog;

    /**
     * Passed to the selector at construction. It comes from saved state, else the intent extra,
     * else 0.
     */
    public int occupiedCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stckr_stickers_screen);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.stckr_ic_back);
        toolbar.setTitle(R.string.stickers_title);
        toolbar.inflateMenu(R.menu.stckr_stickers);
        // If the menu has no apply item, countView stays null and updateApplyButton skips the
        // count text.
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.button_apply);
        if (menuItem != null) {
            View applyButton = menuItem.getActionView();
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set and finish is called before tracking, then one
                    // "sticker_added" event with the URI's host and last path segment is sent per
                    // returned URI.
                    final ArrayList<Uri> images = getSelectedImages();

                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
                    setResult(RESULT_OK, intent);
                    finish();

                    for (Uri uri : images) {
                        AppHelpers.getStickerAnalyticsTracker(SticksCollection.this).trackEvent(SticksCollection.this, "sticker_added",
                                EventParams.builder()
                                        .putString("host", uri.getHost())
                                        .putString("lastPathSegment", uri.getLastPathSegment())
                                        .getParams());
                    }
                }
            });
            countView = applyButton.findViewById(android.R.id.text1);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        final ProgressBar progressBar = toolbar.findViewById(R.id.toolbar_progress_bar);
        // The initial visibility comes from the preference. Because registration passes true for
        // descendants, changes to child URIs of syncUri also refresh it.
        progressBar.setVisibility(getApplicationContext().getSharedPreferences("stick_sync", 0).getBoolean("is_syncing", false) ? View.VISIBLE : View.GONE);
        syncObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                progressBar.setVisibility(!getApplicationContext().getSharedPreferences("stick_sync", 0).getBoolean("is_syncing", false) ? View.GONE : View.VISIBLE);
            }
        };
        getContentResolver().registerContentObserver(SyncStickerService.syncUri, true, syncObserver);

        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so a recreated screen keeps its own
            // count.
            occupiedCount = savedInstanceState.getInt(OCCUPIED_COUNT);
        } else {
            Intent intent = getIntent();
            occupiedCount = intent != null ? intent.getIntExtra(OCCUPIED_COUNT, 0) : 0;
        }

        // The third argument is one more than Utils.getMaxCacheItems, so a value of 20 gives 21.
        imageSelector = new SimpleImageSelectorImpl(getApplicationContext(), occupiedCount, Utils.getMaxCacheItems(this) + 1, new SimpleImageSelectorImpl.Callback() {
            @Override
            public void onSelectedImagesChanged() {
                // Each selection change refreshes the apply button and closes the fragment's
                // drawer if one exists.
                updateApplyButton();

                Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (f instanceof StickersFragment) {
                    StickersFragment.NaviDrawer naviDrawer = ((StickersFragment) f).drawer;
                    if (naviDrawer != null) naviDrawer.close();
                }
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself, so a new one is
        // added only when the container is empty; adding regardless would stack two.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            final StickersFragment fragment = new StickersFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, fragment, "StickerStripsFragment");
            ft.commit();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedImages")) {
                ArrayList<Uri> selectedImages = savedInstanceState.getParcelableArrayList("selectedImages");
                // Restored only after the selector exists, because the selection is applied to it.
                imageSelector.setSelectedImages(selectedImages);
            }

            if (savedInstanceState.containsKey(LOADER_BUNDLE)) {
                loaderArgs = savedInstanceState.getBundle(LOADER_BUNDLE);
                // initLoader reattaches to a loader 1003 that is still running, or starts one with
                // the saved arguments. restartLoader in installStickerGroup instead discards any
                // earlier load.
                LoaderManager.getInstance(this)
                        .initLoader(1003, loaderArgs, this);
            }
            if (savedInstanceState.containsKey(PROGRESS_CURRENT)) {
                // Defaults are max 100 and current 0. updateProgress reopens the dialog unless
                // current has already reached max.
                int max = savedInstanceState.getInt(PROGRESS_MAX, 100);
                int current = savedInstanceState.getInt(PROGRESS_CURRENT, 0);
                updateProgress(max, current);
            }
        }
        updateApplyButton();

        AskDialogFrag.PositiveClickListener listener = buyDialogListener;
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("AskDialogFrag");
        AskDialogFrag prevAskDialog = prevFragment instanceof AskDialogFrag ? (AskDialogFrag) prevFragment : null;
        // A dialog restored by the fragment manager does not get this activity's listener on its
        // own, so the field is set again here.
        if (prevAskDialog != null) prevAskDialog.positiveClickListener = listener;

        if (savedInstanceState == null) {
            // Runs only on first creation, so rotating the screen does not show the installed
            // dialog again or re-enable the receiver.
            handleInstalledPackage(getIntent());
            setInstallReceiverEnabled(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The install receiver is enabled only while this screen is alive; finishing disables it.
        setInstallReceiverEnabled(false);
    }

    @Override
    public void onDestroy() {
        // The progress dialog is dismissed before teardown so its window does not outlive the
        // activity.
        dismissProgressDialog();
        if (syncObserver != null)
            getContentResolver().unregisterContentObserver(syncObserver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleInstalledPackage(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (loaderArgs != null) {
            outState.putBundle(LOADER_BUNDLE, loaderArgs);
        }
        // The selection is saved only when non-empty; onCreate checks containsKey before restoring
        // it.
        if (imageSelector.getCount() > 0) {
            ArrayList<Uri> selectedImages = imageSelector.getSelectedImages();
            outState.putParcelableArrayList("selectedImages", selectedImages);
        }
        if (progressDialog != null) {
            outState.putInt(PROGRESS_MAX, progressDialog.getMax());
            outState.putInt(PROGRESS_CURRENT, progressDialog.getProgress());
        }
        outState.putInt(OCCUPIED_COUNT, occupiedCount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes only while visible. Because handle is sticky, the latest progress posted
        // while stopped is delivered on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(StickLoadProgressEvent event) {
        // The sticky copy is removed so the same progress is not delivered again at the next
        // onStart.
        EventBus.getDefault().removeStickyEvent(event.getClass());

        if (UtilsCommon.isBlocked(this)) return;

        // Each event replaces the dialog's progress; see updateProgress for when it closes.
        updateProgress(event.max, event.progress);
    }

    @Override
    public ArrayList<Uri> getSelectedImages() {
        return imageSelector.getSelectedImages();
    }

    @Override
    public boolean isSelectedImage(Uri imgUri) {
        return imageSelector.isSelectedImage(imgUri);
    }

    /**
     * Capturing a new image is not handled on this screen.
     */
    @Override
    public void onCaptureImage() {
    }

    @Override
    public boolean maxImageStickers() {
        return imageSelector.maxImageStickers();
    }

    @Override
    public boolean toggleImageUri(Uri uri) {
        // Returns true only when the group is loaded and the selector reports the toggle. For an
        // unloaded group, AskDialogFrag is shown with true for a paid group and false otherwise,
        // and the tapped URI is passed on.
        boolean sticked = false;
        if (stickersGroup != null && uri != null) {
            if (stickersGroup.isLoaded()) {
                sticked = imageSelector.toggleImageUri(uri);
            } else {
                if (stickersGroup.isPaid(getApplicationContext())) {
                    AskDialogFrag.showAskDialog(this, true, uri, buyDialogListener);
                } else {
                    AskDialogFrag.showAskDialog(this, false, uri, buyDialogListener);
                }
            }
        }
        return sticked;
    }

    public void requestStickerGroup(Uri firstImageUri, boolean askFirst) {
        if (askFirst) {
            // askFirst shows the paid-style prompt with no URI; otherwise the purchase starts at
            // once.
            AskDialogFrag.showAskDialog(this, true, null, buyDialogListener);
        } else {
            buyStickerGroup(null);
        }
    }

    public void promptDownload(Uri firstImageUri) {
        AskDialogFrag.showAskDialog(this, false, null, buyDialogListener);
    }


    public final void setInstallReceiverEnabled(boolean enabled) {
        ComponentName componentName = new ComponentName(this, StickInstallReceiver.class);
        PackageManager packageManager = getPackageManager();
        int flags = enabled ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP changes the receiver's enabled state without stopping the running process.
        packageManager.setComponentEnabledSetting(componentName, flags, PackageManager.DONT_KILL_APP);
    }

    /**
     * Ignores a null intent, a missing "installed_pkg" extra and packages outside the group
     * prefix. For example, "com.velvador.stickers_group.cats" gives suffix "cats". No dialog is
     * shown when no names are found, and any Throwable is printed instead of ending the screen.
     */
    public final void handleInstalledPackage(Intent intent) {
        if (UtilsCommon.isBlocked(this)) {
            return;
        }
        if (intent == null) return;

        String installedPkg = intent.getStringExtra("installed_pkg");
        if (installedPkg == null) return;

        if (!installedPkg.startsWith("com.velvador.stickers_group.")) return;

        try {
            String appIdSuffix = installedPkg.replace("com.velvador.stickers_group.", "");
            // If the source returns no names, the method returns before any dialog or analytics
            // event.
            ArrayList<String> names = new StickerCollectionSource(this).getStickerNames(appIdSuffix);
            if (names.isEmpty()) return;

            String namesStr = TextUtils.join("\n", names);

            new MaterialAlertDialogBuilder(this, R.style.Theme_Stckr_Dialog)
                    .setTitle(R.string.stickers_installed)
                    .setMessage(namesStr)
                    .setPositiveButton(R.string.stickers_dialog_ok, null)
                    .show();

            AppHelpers.getStickerAnalyticsTracker(this).trackEvent(this, "stickers_group_installed",
                    EventParams.builder()
                            .putString("appIdSuffix", appIdSuffix)
                            .getParams());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the apply item when nothing is selected and shows the count otherwise; three selected
     * URIs display "3".
     */
    public void updateApplyButton() {
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            if (menu != null) {
                MenuItem menuItem = menu.findItem(R.id.button_apply);
                if (menuItem != null) {
                    boolean selected = getSelectedImages().size() > 0;
                    menuItem.setVisible(selected);
                    if (countView != null)
                        countView.setText(Integer.toString(getSelectedImages().size()));
                }
            }
        }
    }

    /**
     * Only records analytics: the group name plus "accept" or "skip", and nothing when no group is
     * set.
     */
    public AskDialogFrag.PositiveClickListener buyDialogListener = new AskDialogFrag.PositiveClickListener() {
        @Override
        public void onPositiveClick(boolean positive) {
            if (stickersGroup != null) {
                String groupName = stickersGroup.groupName;
                AppHelpers.getStickerAnalyticsTracker(SticksCollection.this).trackEvent(SticksCollection.this, "stickers_group_download_prompt",
                        EventParams.builder()
                                .putString("groupName", groupName)
                                .putString("accept", positive ? "accept" : "skip")
                                .getParams());
            }
        }
    };


    public final void buyStickerGroup(Uri firstImageUri) {
        // A null group is logged with Log.wtf and the method returns before any install or
        // tracking.
        if (stickersGroup == null) {
            Log.wtf(SticksCollection.class.getSimpleName(), "buyStickerGroup NULL stickersGroup");
            return;
        }
        installStickerGroup(stickersGroup, firstImageUri);

        String groupName = stickersGroup.groupName;
        AppHelpers.getStickerAnalyticsTracker(this).trackEvent(this, "stickers_group_buy_click", EventParams.builder()
                .putString("groupName", groupName)
                .getParams());
    }

    public final void installStickerGroup(StickersGroup stickersGroup, Uri firstImageUri) {
        // When remote resources are enabled and the group is paid up, its URIs go to loader 1003
        // as "load_uris" together with "selected_uri". restartLoader drops any earlier load. Every
        // other case sends the user to a market page.
        if (RemoteResources.isRemoteEnabled(getApplicationContext()) && stickersGroup.isPaidUp()) {
            ArrayList<Uri> uris = stickersGroup.uris;
            loaderArgs = new Bundle();
            loaderArgs.putParcelableArrayList("load_uris", uris);
            loaderArgs.putParcelable("selected_uri", firstImageUri);
            LoaderManager.getInstance(this)
                    .restartLoader(1003, loaderArgs, this);
            String groupName = stickersGroup.groupName;
            AppHelpers.getStickerAnalyticsTracker(this).trackEvent(this, "install_paid_up_stickers_click",
                    EventParams.builder()
                            .putString("groupName", groupName)
                            .getParams());
        } else {
            try {
                String pid;
                // A pro user asking for a paid group is sent to the "pro_pack" package; anyone
                // else is sent to the group's own suffix.
                if (stickersGroup.paid && UtilsCommon.isPro(this)) {
                    pid = "pro_pack";
                } else {
                    pid = stickersGroup.getApkIdSuffix();
                }
                String apkId = RemoteResources.getPackageName(pid);
                // The market intent is started only when the application implements StickerMarket.
                if ((getApplication() instanceof StickerMarket)) {
                    StickerMarket stickerMarket = (StickerMarket) getApplication();
                    Intent intent = stickerMarket.createMarketIntent(this, apkId);
                    startActivity(intent);
                } else
                    new RuntimeException("Application must implement StickerMarket interface");
            } catch (ActivityNotFoundException e) {
                // Raised when no activity can handle the market intent; the exception message is
                // toasted only if toastInspector allows it.
                String message = e.getMessage();
                ToastType toastType = ToastType.ERROR;
                if (Utils.toastInspector.shouldShow(-1, message, toastType.isShort))
                    ToastUtils.makeToast(this, message, toastType).show();
            }
        }
    }

    /**
     * The dialog's max is set only when the dialog is created, so later calls with another max
     * keep the first one. For example, max 100 and current 40 shows 40, while current 100 closes
     * the dialog.
     */
    public final void updateProgress(int max, int current) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
            // The dialog cannot be cancelled, so back is handled here: it cancels and destroys
            // loader 1003, clears loaderArgs and closes the dialog. Returning false lets the key
            // event continue as usual.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LoaderManager lm = LoaderManager.getInstance(SticksCollection.this);
                        Loader<RemoteStickerCollectionLoader.Result> loader = lm.getLoader(1003);
                        if (loader != null) {
                            loaderArgs = null;
                            loader.cancelLoad();
                        }
                        lm.destroyLoader(1003);
                        dismissProgressDialog();
                    }
                    return false;
                }
            });
        }

        // Reaching max closes the dialog and clears the field, so the final progress event ends
        // the display.
        if (current >= max) {
            dismissProgressDialog();
        } else {
            progressDialog.setProgress(current);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                // Progress is set both before and after show.
                progressDialog.setProgress(current);
            }
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes the next updateProgress build a fresh dialog with the new
            // max.
            progressDialog = null;
        }
    }

    @Override
    public Loader<RemoteStickerCollectionLoader.Result> onCreateLoader(final int id, final Bundle args) {
        // args is the loaderArgs bundle given to initLoader or restartLoader.
        return new RemoteStickerCollectionLoader(SticksCollection.this, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        RemoteStickerCollectionLoader.Result result = (RemoteStickerCollectionLoader.Result) data;
        handleLoadResult(result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset clears the pending-load state the same way a finished load does.
        dismissProgressDialog();
        loaderArgs = null;
    }

    public void handleLoadResult(RemoteStickerCollectionLoader.Result result) {
        // Results that reach a finishing screen, and null results, are dropped without closing the
        // dialog or clearing loaderArgs.
        if (isFinishing()) return;
        if (result == null) return;

        dismissProgressDialog();
        loaderArgs = null;

        // A load stopped by InterruptedException ends without any message.
        if (result.error instanceof InterruptedException) {
            // an interrupted load is not reported
        } else if (result.error != null) {
            Throwable e = result.error;
            Log.e(SticksCollection.class.getSimpleName(), "onLoadFinished: Error. Show toast", e);
            // Low free space decides the message only when the error is neither a connection nor a
            // timeout error. For example, a generic error with 1500000 free gives no_free_space,
            // while 5000000 free gives error_no_image.
            boolean spaceProblem = RemoteResources.getFreeSpace(SticksCollection.this) < 2000000;

            int resId = R.string.error_no_image;
            if (e instanceof PrepareImageLoader.NoInternetException) {
                resId = R.string.no_connection;
            } else if (e instanceof FileNotFoundException || e instanceof SocketTimeoutException) {
                resId = R.string.request_timeout;
            } else if (spaceProblem) {
                resId = R.string.no_free_space;
            }
            Utils.showToast(this, resId, ToastType.ERROR);
        } else if (result.uri != null) {
            // Success toggles the downloaded URI in the selection, which fires the selector
            // callback, and records it as a recent sticker.
            imageSelector.toggleImageUri(result.uri);
            new RecentSticker(this).add(result.uri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer in StickersFragment; only when the drawer is closed or
        // absent does back leave the screen.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if ((f instanceof StickersFragment) && ((StickersFragment) f).drawer != null) {
            StickersFragment.NaviDrawer nd = ((StickersFragment) f).drawer;
            boolean opened = nd.isOpen();
            if (opened) {
                ((StickersFragment) f).drawer.close();
            }
            if (opened) return;
        }
        super.onBackPressed();
    }
}
