/*
 * Save-and-share screen for a web processing result. onCreate checks the intent, reads the
 * WebShareData, and builds a WebShareProcessor either from its own saved state or fresh from the
 * extras. The processor reports success through shareCallback, which sets an OK result and may
 * close the screen. One transaction places two fragments: a preview of the remote result and a
 * list of share targets built from the providers, the processing kinds and the ig_share_to values.
 * A toolbar share menu and a delayed auto-save are added only when the share data calls for them.
 */
package com.velvador.photostudio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.WebShareFragment;
import com.velvador.photostudio.fragments.WebShareListFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.models.WebShareData;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.web.WebShareProcessor;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.AutoSaveRunnable;
import unnamed.ShareMenuItemClickListener;

public class WebShareActivity extends ToolbarActivity {
  public static final String logTag = UtilsCommon.getLogTag(WebShareActivity.class.getSimpleName());
  public final PermissionHelper permissionHelper = new PermissionHelper(this);
  public final WebShareProcessor.OnShareCallback shareCallback =
      new WebShareProcessor.OnShareCallback() {
        @Override
        public void onShared() {
          // A share can complete after the screen has started closing; it is ignored then.
          if (UtilsCommon.isFinishingOrDestroyed(WebShareActivity.this)) return;

          WebShareActivity.this.setResult(Activity.RESULT_OK);
          // The OK result is set on every share, but the screen closes only when the share data
          // asks for it.
          if (shareData.getCloseAfterShare()) WebShareActivity.this.finishAfterTransition();
        }
      };
  public WebShareData shareData;
  public WebShareProcessor shareProcessor = null;

  @Override
  public int getBaseLayoutRes() {
    return R.layout.share_activity;
  }

  @Override
  public void updateTitle() {
    setToolbarTitle(R.string.save_share_title);
    showIconButton(R.drawable.ic_back);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent say = getIntent();
    if (say == null) {
      Log.e(logTag, "Empty intent extras!");
      finish();
      return;
    }

    final Bundle extras = say.getExtras();

    // session_id is required even when a restored processor carries its own copy.
    if (UtilsCommon.isEmpty(extras) || !extras.containsKey("session_id")) {
      Log.e(logTag, "Empty intent extras!");
      finish();
      return;
    }

    shareData = extras.getParcelable(WebShareData.Companion.getEXTRA());

    // Restore the processor from the saved state, if any
    final Bundle processorState =
        getSavedStateRegistry().consumeRestoredStateForKey(WebShareProcessor.STATE_KEY);
    shareProcessor = processorState == null ? null : new WebShareProcessor(
        this, processorState.getDouble("session_id"),
        (WebShareData) processorState.getParcelable(WebShareData.Companion.getEXTRA()), shareCallback,
        (AppShareItem) processorState.getParcelable(AppShareItem.EXTRA),
        processorState.getString("downloaded_remote_result_file"), permissionHelper);

    // On a first launch, or when no processor state was saved, a fresh processor starts with no
    // chosen share item and no downloaded file.
    if (shareProcessor == null) {
      shareProcessor = new WebShareProcessor(
          this, extras.getDouble("session_id"), shareData, shareCallback, null, null,
          permissionHelper);
    }

    // When shareUrl is null, null is passed in its place.
    final ArrayList<ProcessingResultEvent.Kind> kinds =
        WebShareProcessor.Companion.getProcessingKinds(
            shareData.getShareUrl() != null ? shareData.getShareUrl().toString() : null,
            shareData.getRemoteResultUri()
        );

    AppHelpers.padForNavigationBar(this, findViewById(R.id.share_list));

    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction transaction = fragmentManager.beginTransaction();

    final Uri remoteResultUri = shareData.getRemoteResultUri();
    final boolean noSound = shareData.getNoSound();
    final Fragment shareFragment = new WebShareFragment();
    final Bundle shareArgs = new Bundle();
    shareArgs.putParcelable("image_to_show", remoteResultUri);
    shareArgs.putBoolean("no_sound", noSound);
    shareFragment.setArguments(shareArgs);
    transaction.replace(
        R.id.share_content,
        shareFragment,
        WebShareFragment.TAG);

    final int[] providers = shareData.getProviders();
    final String[] igShareTo = shareData.getIgData().getIgShareTo();
    final Fragment listFragment = new WebShareListFragment();
    final Bundle listArgs = new Bundle();
    listArgs.putIntArray("providers", providers);
    listArgs.putParcelableArrayList(ProcessingResultEvent.Kind.EXTRA, kinds);
    listArgs.putStringArray("ig_share_to", igShareTo);
    listFragment.setArguments(listArgs);
    transaction.replace(
        R.id.share_list,
        listFragment,
        WebShareListFragment.tag);

    // Adds the fragments even if state was already saved, accepting that the transaction may then
    // be lost on recreation.
    transaction.commitAllowingStateLoss();

    // The share menu appears only when the provider list contains the value 0, and its listener is
    // attached only if a toolbar exists.
    if (shareData.getProviders() != null
        && Utils.containsInt(shareData.getProviders(), 0)) {
      inflateToolbarMenu(R.menu.share);

      ShareMenuItemClickListener menuItemClickListener =
          new ShareMenuItemClickListener(WebShareActivity.this);
      if (getToolbar() != null) {
        getToolbar().setOnMenuItemClickListener(menuItemClickListener);
      }
    }

    // Auto-save is scheduled once per launch, one second later, and is not repeated after
    // recreation.
    if (savedInstanceState == null && shareData.getAutoSave()) {
      new Handler().postDelayed(new AutoSaveRunnable(this), 1000L);
    }
  }
}
