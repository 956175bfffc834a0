/*
 * Shows the share screen for a drawing result. onCreate checks the intent extras, restores or
 * reads the template, processing result and collage extras, and starts observing download results.
 * It then places a rendering ShareDrawTransitionFragment and a ShareListFragment, unless both were
 * restored. As the share list's client, it sends a chosen Snapchat share to ShareDrawRunnable
 * through KtUtils.runAsync, and other apps to the fragment's rendering with
 * ShareFileRenderCallback. Preview toggles also render, but only once storage permission is
 * granted. A pending toast is cancelled on pause and may be shown again on resume.
 */
package com.velvador.photostudio.draw;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ResultDraw;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.DownloadViewModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.ShareActivityHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastCompat;

import icepick.State;

import java.io.File;

import unnamed.DownloadResultObserver;
import unnamed.PreviewStateRenderCallback;
import unnamed.ShareDrawRunnable;
import unnamed.ShareFileRenderCallback;
import unnamed.StoragePermissionCallback;

public class ShareDrawTransitionActivity extends ToolbarActivity implements ShareListFragment.Client {

    public static final String logTag = UtilsCommon.makeLogTag(ShareDrawTransitionActivity.class.getSimpleName());

    /**
     * The extras use the keys read back in onCreate; devices that must hold portrait get the
     * portrait subclass.
     */
    public static Intent createIntent(android.content.Context context, double sessionId, TemplateModel template,
                                      String from, ProcessingResultEvent result, Bundle collageExtras,
                                      boolean watermarkRemoved) {
        // Devices for which Utils.shouldHoldPortrait is true get the portrait subclass; all extras
        // are the same either way.
        final Intent intent = new Intent(context, Utils.shouldHoldPortrait(context)
                ? com.velvador.photostudio.activities.portrait.ShareDrawTransitionActivityPortrait.class
                : ShareDrawTransitionActivity.class);
        // onCreate finishes at once when this key is missing.
        intent.putExtra("session_id", sessionId);
        intent.putExtra(ProcessingResultEvent.className, result);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra("from", from);
        intent.putExtra("EXTRA_COLLAGE", collageExtras);
        intent.putExtra("wm_removed", watermarkRemoved);
        return intent;
    }

    @Override
    public ProcessingResultEvent.Kind getResultKind() {
        // Reports this screen's result kind as video regardless of the template.
        return ProcessingResultEvent.Kind.VIDEO;
    }

    @State
    public TemplateModel mTemplate;

    @State
    public ProcessingResultEvent mProcessingResult;

    @State
    public double mInputSessionId;

    @State
    public double mSessionId;

    @State
    public String mFrom;

    @State
    public Bundle mCollageExtras;

    @State
    public Uri mDownloadedUri;

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.share_draw_transition_activity;
    }

    @Override
    public boolean isDownloadEnabled() {
        return false;
    }

    @Override
    public boolean shouldColorNavigationBar() {
        return false;
    }

    /**
     * Created with the activity and used by setPreviewState to make rendering wait for
     * write-storage permission.
     */
    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    public void shareWithApp(final Intent shareIntent, final AppShareItem appItem) {
        // Snapchat shares go through ShareDrawRunnable via KtUtils.runAsync; every other app
        // renders through shareWithFile with no file given yet.
        if (AppHelpers.isSnapchat(appItem.getPackageNameOrNull())) {
            KtUtils.runAsync(new ShareDrawRunnable(ShareDrawTransitionActivity.this, shareIntent, appItem));
        } else {
            shareWithFile(shareIntent, appItem, null);
        }
    }

    @Override
    public void setPreviewState(final boolean off, final boolean animate) {
        // Does nothing when the share content slot holds no ShareDrawTransitionFragment.
        final ShareDrawTransitionFragment fragment = getShareDrawFragment();
        if (fragment != null) {
            // Rendering starts here only when requestPermission returns true.
            if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true,
                    new StoragePermissionCallback(this))) {
                fragment.startRendering(new PreviewStateRenderCallback(this, off, animate));
            }
        }
    }

    @Override
    public boolean hasComposition() {
        return false;
    }

    @Override
    public void refreshShareView() {

    }

    /**
     * Returns null when the share content slot is empty or holds another fragment type.
     */
    @Nullable
    public final ShareDrawTransitionFragment getShareDrawFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment contentFragment = fragmentManager.findFragmentById(R.id.share_content);
        return contentFragment instanceof ShareDrawTransitionFragment
                ? (ShareDrawTransitionFragment) contentFragment
                : null;
    }

    public final void shareWithFile(@NonNull final Intent shareIntent, @NonNull final AppShareItem appItem, @Nullable File file) {
        final ShareDrawTransitionFragment fragment = getShareDrawFragment();
        final String pkg = appItem.getPackageNameOrNull();
        // Stops when Utils.isFragmentUnavailable reports the fragment; otherwise the rendering
        // callback carries the package name, app item, intent and optional file.
        if (Utils.isFragmentUnavailable(fragment)) return;
        fragment.startRendering(new ShareFileRenderCallback(this, pkg, appItem, shareIntent, file));
    }

    /**
     * Only calls trackShareAnalytics, under the sharing_draw label; nothing is shared here.
     */
    public final void shareWithResolveInfo(@NonNull final ResolveInfo resolveInfo, Boolean animate) {
        ShareActivityHelper.trackShareAnalytics(this, resolveInfo, mTemplate, mProcessingResult, "sharing_draw",
                false, null, null, animate);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent extIntent = getIntent();
        if (extIntent == null) {
            Log.e(logTag, "Empty intent extras!");
            finish();
            return;
        }
        final Bundle receivedExtras = extIntent.getExtras();
        // Checked on every creation, before the saved-state branch, so a recreated activity still
        // needs the session id in its intent.
        if (UtilsCommon.isBundleEmpty(receivedExtras) || !receivedExtras.containsKey("session_id")) {
            Log.e(logTag, "Empty intent extras!");
            finish();
            return;
        }

        if (savedInstanceState == null) {
            mInputSessionId = receivedExtras.getDouble("session_id", -1);
            mProcessingResult = receivedExtras.getParcelable(ProcessingResultEvent.className);
            if (mProcessingResult == null) {
                Log.e(logTag, "Empty intent extras!");
                finish();
                return;
            }
            mTemplate = receivedExtras.getParcelable(TemplateModel.EXTRA);
            mFrom = receivedExtras.getString("from");
            // Keeps a uri that is already set; otherwise takes downloaded_uri from the extras,
            // which stays null when that key is absent.
            mDownloadedUri = UtilsCommon.isUriEmpty(mDownloadedUri) ? (Uri) receivedExtras.getParcelable("downloaded_uri") : mDownloadedUri;
            Bundle extras = receivedExtras.getBundle("EXTRA_COLLAGE");
            if (extras != null) {
                // Sanitizes a copy, so the intent's own collage bundle is left as it was.
                extras = new Bundle(extras);
                CollageView.sanitizeExtras(extras);
            }
            mCollageExtras = extras;
        } else if (mProcessingResult == null) {
            Log.e(logTag, "Empty ProcessingResult!");
            finish();
            return;
        }

        // ViewModelProvider returns the same view model across configuration changes, while the
        // observer is registered anew and tied to this activity's lifecycle.
        downloadViewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
        // observe the data
        downloadViewModel.getResult().observe(this, new DownloadResultObserver(this));

        final FragmentManager fragmentManager = getSupportFragmentManager();

        final Fragment fragment1 = fragmentManager.findFragmentById(R.id.share_content);
        final Fragment fragment2 = fragmentManager.findFragmentById(R.id.share_list);
        // If both fragments were restored, the screen is already built.
        if (fragment1 instanceof ShareDrawTransitionFragment
                && fragment2 instanceof ShareListFragment) return;

        // Expects the first pending model to be a CropNRotateModel; an empty list or another type
        // throws.
        final ResultDraw resultDraw = new ResultDraw(mTemplate, mProcessingResult,
                (CropNRotateModel) mProcessingResult.getPendingModels().get(0), mCollageExtras);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction t = fm.beginTransaction();
        Fragment newFragment = new ShareDrawTransitionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResultDraw.EXTRA, resultDraw);
        newFragment.setArguments(bundle);
        t.replace(R.id.share_content, newFragment, ShareDrawTransitionFragment.logTag);

        newFragment = new ShareListFragment();
        bundle = new Bundle();
        bundle.putParcelable(TemplateModel.EXTRA, mTemplate);
        // Passes a null list of ignored packages to the share list.
        bundle.putStringArrayList("ignored_pkgs", null);
        newFragment.setArguments(bundle);
        t.replace(R.id.share_list, newFragment, ShareListFragment.TAG);

        t.commitAllowingStateLoss();
    }

    /**
     * Kept across pause and resume so the toast can be shown again.
     */
    public ToastCompat toast;
    /**
     * Time in milliseconds that onPause uses to decide whether the toast is still worth keeping.
     */
    public long lastToastTime;
    public boolean resumed = false;
    public DownloadViewModel downloadViewModel;

    @Override
    public void onPause() {
        resumed = false;
        // Example: a toast stamped 2 s before the pause is kept for the next resume, but one
        // stamped 4 s before is dropped. Since onResume sets lastToastTime to 0, the next pause
        // drops the toast unless the stamp is updated in the meantime.
        if (toast != null) {
            toast.cancel();
            // not cancelled
            if (System.currentTimeMillis() - lastToastTime > 3 * 1000) toast = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // A finishing or destroyed activity does not reshow the toast.
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;
        if (toast != null) {
            toast.show();
            lastToastTime = 0;
        }
    }
}
