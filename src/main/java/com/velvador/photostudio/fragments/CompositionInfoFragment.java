/*
 * Shows one composition: its result as an image, GIF or looping video preview, a circular
 * thumbnail of the original on the layers button, a row of steps, an optional comments button and
 * a sound toggle. onViewCreated reads the CompositionModel from the arguments, binds the views,
 * picks activeView and loads the result through loadCollage(false). loadCollage(true) loads the
 * original into collageOverlay, and animateCollageSwap cross-fades overlay and activeView once a
 * load settles. Tapping the layers button or releasing a touch on activeView drives these calls,
 * sharing the glideRequests, activeView and restoreRunnable fields.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.StepRecyclerViewAdapter;
import com.velvador.photostudio.controls.CheckableImageView;
import com.velvador.photostudio.controls.ContentLoadingProgressBar;
import com.velvador.photostudio.controls.ProportionalFrameLayout;
import com.velvador.photostudio.controls.RectAnimDrawable;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GetRequestTarget;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudio.utils.video.VideoProxy;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.CompositionInfoCommentsClickListener;
import unnamed.CompositionInfoDelayedRunnable;
import unnamed.CompositionInfoLongClickListener;
import unnamed.CompositionInfoRunnable;
import unnamed.CompositionItemClickListener;

public class CompositionInfoFragment
    extends ToolbarFragment {
  public static final String TAG = UtilsCommon.getTag(CompositionInfoFragment.class.getSimpleName());

  public final Interpolator interpolator = new LinearOutSlowInInterpolator();

  public CompositionModel composition;

  public Uri originalUri;
  /**
   * Both stay Uri.EMPTY when the model has no URL; loadCollage checks originalUri against
   * Uri.EMPTY to fall back to the result.
   */
  public Uri resultUri;
  public boolean hasVideo;

  public String previewVideoUrl;
  public VideoPlayerManager videoPlayerManager;

  public String analyticId;

  public RequestManager glideRequests;

  public AnimationDrawable rectAnim;
  public AnimationDrawable placeholderAnim;

  public long transitionDurationMillis;
  public View videoContentFrame;

  public ProportionalFrameLayout collageContainer;
  public ImageView collageImage;
  public ImageView collageOverlay;
  public PlayerView videoView;
  /**
   * The view taking touches and fading in swaps: collageImage for a still result,
   * videoContentFrame when a preview plays.
   */
  public View activeView;
  public ContentLoadingProgressBar progressBar;

  public ImageView layersButton;

  public ProportionalFrameLayout badgesContainer;
  public ImageView badgeIcon;

  public RecyclerView stepsList;
  public StepRecyclerViewAdapter stepsAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_info, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Bundle arguments = getArguments();
    // Without arguments or a composition the view stays unbound and every field set below stays
    // null.
    if (arguments == null) {
      return;
    }

    composition = arguments.getParcelable(TemplateModel.EXTRA);
    if (composition == null) {
      return;
    }

    glideRequests = Glide.with(this);

    ToolbarActivity activity = (ToolbarActivity) requireActivity();
    Context context = requireContext();

    Resources resources = context.getResources();

    View commentsButton = view.findViewById(android.R.id.button1);
    //Comment button visibility
    if (Settings.isAllowComments(context)) {
      commentsButton.setOnClickListener(new CompositionInfoCommentsClickListener(this));
    } else {
      commentsButton.setVisibility(View.GONE);
    }

    //Get image and video aspect
    float aspect = Utils.getValidScaleOrOne(composition.resultAspect);

    // Used as the id in every analytics event sent from this screen.
    analyticId = composition.getAnalyticId();

    placeholderAnim = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.circle_anim_placeholder);

    rectAnim = new RectAnimDrawable(view);

    collageContainer = view.findViewById(R.id.image_collage_container);
    collageImage = view.findViewById(R.id.image_collage);
    collageOverlay = view.findViewById(R.id.image_collage_overlay);


    videoView = view.findViewById(R.id.video_collage_overlay);

    videoContentFrame = videoView.findViewById(R.id.exo_content_frame);

    progressBar = view.findViewById(android.R.id.progress);

    layersButton = view.findViewById(R.id.layers);


    stepsList = view.findViewById(R.id.stepsList);
    stepsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
    // Shares the activity's view pool so step items can be recycled across lists hosted by that
    // activity.
    stepsList.setRecycledViewPool(activity.getRecycledViewPool());

    stepsAdapter = new StepRecyclerViewAdapter(context, new CompositionItemClickListener(this));
    stepsList.setAdapter(stepsAdapter);

    badgesContainer = view.findViewById(R.id.bages_container);

    badgeIcon = badgesContainer.findViewById(android.R.id.icon);
    Utils.bindDetectionIcons(badgesContainer, composition, true);


    Utils.applyGeneratedTransitionName(collageImage, composition.id);


    // The same listener goes on activeView later, but onClick only acts for layersButton.
    layersButton.setOnClickListener(clickListener);

    // Duration of every alpha fade and of the layers button scale.
    transitionDurationMillis = resources.getInteger(R.integer.effect_long_press_transition_duration_millis);

    CompositionModel model = composition;
    if (!UtilsCommon.isFinishingOrDestroyed(this)) {

      Context c = requireContext();

      resultUri = !TextUtils.isEmpty(model.resultUrl) ? Uri.parse(model.resultUrl) : Uri.EMPTY;
      originalUri = !TextUtils.isEmpty(composition.originalUrl) ? Uri.parse(composition.originalUrl) : Uri.EMPTY;
      previewVideoUrl = composition.resultPreviewVideoUrl;

      // Falls back to the still image when previews are disabled, the URL is empty or a needed
      // view is missing in the layout.
      if (UtilsCommon.isVideoPreviewDisabled(c) || TextUtils.isEmpty(previewVideoUrl) || videoView == null || collageContainer == null) {
        hasVideo = false;
        if (videoView != null) {
          videoView.setVisibility(View.GONE);
        }

        collageImage.setAlpha(1f);
        activeView = collageImage;
      } else {
        hasVideo = true;
        videoView.setVisibility(View.VISIBLE);

        activeView = videoContentFrame;

        videoView.setAlpha(1f);

        // play through the proxy url when there is one
        String proxyUrl = VideoProxy.getProxyUrl(c, previewVideoUrl);

        // An empty proxy URL means the preview URL is played directly.
        Uri uri = Utils.parseUriOrNull(TextUtils.isEmpty(proxyUrl) ? previewVideoUrl : proxyUrl);

        videoPlayerManager =
                new VideoPlayerManager(
                        getLifecycle(),
                        c,
                        videoView,
                        uri,
                        NewPhotoChooserActivity.soundVolume(),
                        new VideoPlayerFactory$SimplePlayerEventsListener() {
                          @Override
                          public void setPlaying(boolean isPlaying) {
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this)) {
                              return;
                            }
                            // The collage container is shown only while the player reports playing
                            // and hidden otherwise.
                            collageContainer.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
                          }
                        });
      }


      // setOnClickListener makes activeView clickable even though taps on it do nothing in
      // onClick.
      activeView.setOnClickListener(clickListener);

      View.OnTouchListener listener =
          new View.OnTouchListener() {
            private long lastDownTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this)) {
                return false;
              }

              switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                  // Any end of a touch brings the result back, whatever started it.
                  loadCollage(false);

                  long durationMillis = System.currentTimeMillis() - lastDownTime;

                  // A hold counts as viewing the original only if it lasted at least the
                  // long-press timeout; with a 500 ms timeout, an 800 ms hold logs 800.
                  if (durationMillis >= ViewConfiguration.getLongPressTimeout()) {
                    AnalyticsEvent.logShowOriginal(getContext(), analyticId, durationMillis, "preview");
                  }

                  break;

                case MotionEvent.ACTION_DOWN:
                  lastDownTime = System.currentTimeMillis();
                  break;
              }

              // Returning false lets click and long-click handling still run on the same gesture.
              return false;
            }
          };
      activeView.setOnTouchListener(listener);
      activeView.setOnLongClickListener(new CompositionInfoLongClickListener(this));

      // Starts the overlay hidden and drops any earlier request for it, so a stale original cannot
      // appear over the fresh result.
      collageOverlay.setAlpha(0);
      //Cancel prev collage loading request
      glideRequests.clear(collageOverlay);

      loadCollage(false);

      // Outline cleared before the circle-cropped original loads; the placeholder animation is
      // started right after so it runs while loading.
      layersButton.setOutlineProvider(null);

      glideRequests.asBitmap()
          .load(originalUri)
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .transform(new CircleTransform())
          .placeholder(placeholderAnim)
          .listener(new com.velvador.photostudio.utils.glide.GlideUtils.OvalOutlineOnLoadSetter<>())
          .into(layersButton);
      placeholderAnim.start();

      // The whole step list is replaced, so the adapter is refreshed in full rather than per item.
      stepsAdapter.hasLoader = model.hasTextModels();
      stepsAdapter.steps = model.templateModels;

      stepsAdapter.notifyDataSetChanged();
    }

    // Both containers get the same ratio so the badges line up over the collage.
    collageContainer.setRatio(aspect);
    badgesContainer.setRatio(aspect);

    // clear badge icon
    glideRequests.clear(badgeIcon);
    badgeIcon.setVisibility(View.GONE);

    // Runs CompositionInfoDelayedRunnable one second later through the view's message queue.
    view.postDelayed(new CompositionInfoDelayedRunnable(this), 1000L);

    CheckableImageView soundControl = view.findViewById(R.id.btn_sound_control);

    // sound toggle only for a video preview with sound
    if (!hasVideo || !composition.hasSound()) {
      // The toggle stays in its layout state unless a video preview plays and the composition has
      // sound.
      return;
    }

    soundControl.setVisibility(View.VISIBLE);
    soundControl.setChecked(NewPhotoChooserActivity.soundOn);
    soundControl.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this) || videoPlayerManager == null) {
              return;
            }

            // The toggle flips static state held on NewPhotoChooserActivity, so the choice is
            // shared with that class's other users; the new volume goes straight to the running
            // player.
            boolean value = NewPhotoChooserActivity.toggleSound();
            videoPlayerManager.setVolume(NewPhotoChooserActivity.soundVolume());
            soundControl.setChecked(value);

            AnalyticsEvent.logSoundSwitch(getContext(), analyticId, value, "about");
          }
        });
  }

  public final View.OnClickListener clickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this)) {
            return;
          }

          if (v == layersButton) {

            // A button tap reports a zero duration and the source "button", unlike the timed hold
            // from the touch listener.
            AnalyticsEvent.logShowOriginal(requireContext(), analyticId, 0L, "button");

            loadCollage(true);
            // After 2000 ms restoreRunnable runs unless a later loadCollage call removes it first.
            collageImage.postDelayed(restoreRunnable, 2000L);

          }
        }
      };

  /**
   * With useAnim false the alpha jumps at once; with true it eases over transitionDurationMillis.
   */
  public final void animateAlpha(View v, float fin, boolean useAnim) {
    if (useAnim) {
      v.animate().alpha(fin).setDuration(transitionDurationMillis).setInterpolator(interpolator).start();
    } else {
      v.setAlpha(fin);
    }
  }

  /**
   * Built in a field initializer, so it exists before onViewCreated posts it.
   */
  public final Runnable restoreRunnable = new CompositionInfoRunnable(this);

  /**
   * thumb true loads the original, or the result when there is no original, into collageOverlay
   * with no placeholder; thumb false loads the result into collageImage behind the rectAnim
   * placeholder. Each successful load ends in animateCollageSwap, which hides the progress bar.
   */
  public final void loadCollage(final boolean thumb) {
    //Cancel callbacks
    activeView.removeCallbacks(restoreRunnable);

    if (UtilsCommon.isFinishingOrDestroyed(this)) {
      return;
    }

    // hide badges while the original is shown
    badgesContainer.setVisibility(thumb ? View.INVISIBLE : View.VISIBLE);

    if (!thumb) {
      Request request = new GetRequestTarget(collageOverlay).getRequest();
      // Returning to the result cancels only an unfinished original load, so a late overlay cannot
      // cover the result; a finished overlay is faded out by the swap.
      if (request != null && !request.isComplete()) {
        glideRequests.clear(collageOverlay);
      }
    }

    ImageView target = thumb ? collageOverlay : collageImage;
    Uri uri = thumb && originalUri != Uri.EMPTY ? originalUri : resultUri;

    String fileName = AppHelpers.getExtension(uri);
    // GIF or bitmap is chosen only from the file extension of the chosen URI.
    boolean isGif = AppHelpers.isGifExtension(fileName);

    progressBar.setVisibility(View.VISIBLE);

    AnimationDrawable loader = thumb ? null : rectAnim;

    if (!isGif) {
      GlideUtils.loadBitmap(glideRequests, uri)
          .diskCacheStrategy(DiskCacheStrategy.DATA)
          .dontTransform()
          .listener(
              new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(
                        GlideException e,
                        Object model,
                        com.bumptech.glide.request.target.Target<Bitmap> target,
                        boolean isFirstResource) {
                  if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this)) {
                    // Returning true while the fragment is gone stops Glide from updating the
                    // target.
                    return true;
                  }

                  progressBar.setVisibility(View.GONE);

                  // A failed result load still swaps back to the result view; a failed original
                  // leaves the overlay hidden and only hides the progress bar.
                  if (!thumb) {
                    animateCollageSwap(CompositionInfoFragment.this, thumb);
                  }

                  // Returning false lets Glide go on to set the resource or error state on the
                  // target.
                  return false;
                }

                @Override
                public boolean onResourceReady(
                        Bitmap resource,
                        Object model,
                        com.bumptech.glide.request.target.Target<Bitmap> target,
                        com.bumptech.glide.load.DataSource dataSource,
                        boolean isFirstResource) {
                  if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this)) {
                    return true;
                  }

                  animateCollageSwap(CompositionInfoFragment.this, thumb);

                  return false;
                }
              })
          .placeholder(loader)
          .into(target);
    } else {
      glideRequests
          .as(GifDrawable.class)
          .load(uri)
          .diskCacheStrategy(DiskCacheStrategy.DATA)
          .placeholder(loader)
          .into(
              new ImageViewTarget<GifDrawable>(target) {
                @Override
                protected void setResource(GifDrawable drawable) {
                  if (UtilsCommon.isFinishingOrDestroyed(CompositionInfoFragment.this)) {
                    return;
                  }

                  // A null drawable, as when the target is cleared, skips the swap but is still
                  // set on the view.
                  if (drawable != null) {
                    animateCollageSwap(CompositionInfoFragment.this, thumb);
                  }

                  view.setImageDrawable(drawable);
                }
              });
    }

    // Starts the rect animation whichever branch ran, including when it is not the placeholder.
    rectAnim.start();
  }

  public static void animateCollageSwap(CompositionInfoFragment fragment, boolean thumb) {
    // Showing the original fades the overlay in and activeView out and grows the layers button to
    // 1.2; the other branch reverses both.
    if (thumb) {
      fragment.animateAlpha(fragment.collageOverlay, 1f, true);
      fragment.animateAlpha(fragment.activeView, 0f, true);

      // With video, activeView is already videoContentFrame, so this repeats the same target alpha
      // on that view.
      if (fragment.hasVideo) {
        fragment.animateAlpha(fragment.videoContentFrame, 0f, true);
      }
    } else {
      fragment.animateAlpha(fragment.collageOverlay, 0, true);
      fragment.animateAlpha(fragment.activeView, 1f, true);

      if (fragment.hasVideo) {
        fragment.animateAlpha(fragment.videoContentFrame, 1f, true);
      }
    }

    fragment.layersButton.animate()
            .scaleX(thumb ? 1.2f : 1)
            .scaleY(thumb ? 1.2f : 1)
            .setDuration(fragment.transitionDurationMillis)
            .setInterpolator(fragment.interpolator)
            .start();

    fragment.progressBar.setVisibility(View.GONE);
  }
}
