/*
 * Previews the selected doll layout in a collage view, with a player view beside it for video
 * output. The collage loads its images through an inner loader that reads this fragment's collage
 * and signature fields. The view model's layout state is passed to DollLayoutPreviewObserver,
 * which drives the preview.
 */
package com.velvador.photostudio.doll;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.DollLayoutPreviewObserver;

public class DollLayoutViewFragment extends ToolbarFragment {
  public static final String TAG = UtilsCommon.makeTag(DollLayoutViewFragment.class.getSimpleName());

  /**
   * Exposed for the preview observer along with the collage and signature.
   */
  public PlayerView playerView;
  public CollageView collage;
  /**
   * When set, it becomes the Glide cache key for collage images, so a new value forces fresh
   * loads.
   */
  public String signature;

  public VideoPlayerManager videoPlayerManager;

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Bundle args = getArguments();
    return inflater.inflate(R.layout.doll_layout_preview, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Context context = getContext();

    final DollActivity a = (DollActivity)requireActivity();

    final DollViewModel viewModel = a.viewModel;

    playerView = view.findViewById(R.id.videoView);
    collage = view.findViewById(R.id.collageView);
    // The loader is bound to this fragment's Glide manager, so its requests follow the fragment's
    // lifecycle.
    collage.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this), getContext()));

    viewModel.layoutState.observe(getViewLifecycleOwner(),
        new DollLayoutPreviewObserver(this, context));
  }

  /**
   * Non-static so it can hand back the fragment's current collage and signature on each call.
   */
  public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
    public final Context context;

    public ExtendedAsyncImageLoader(RequestManager manager, Context context) {
      super(manager);
      this.context = context;
    }

    @Override public CollageView getCollageView() {
      return collage;
    }

    @Override public Context getContext2() {
      return context;
    }

    @Override public float getViewScale() {
      // No scale
      return 1;
    }

    @Override public Key getCacheKey(@NonNull Uri uri) {
      // A null key leaves caching without a signature.
      return signature == null ? null : new ObjectKey(signature);
    }

    @Override public void onLoadSucceeded(@NonNull Uri uri, StickerDrawable drawable) {

    }

    @Override
    public void onLoadFailed(@NonNull Uri uri, StickerDrawable drawable, @NonNull Exception cause) {
      // Stops before requireActivity, which would throw once the fragment is no longer attached.
      if (UtilsCommon.isDead(DollLayoutViewFragment.this))
        return;

      final DollActivity a = (DollActivity)requireActivity();
      final DollViewModel viewModel = a.viewModel;
    }
  }
}
