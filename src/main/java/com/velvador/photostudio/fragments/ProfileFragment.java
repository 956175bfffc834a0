package com.velvador.photostudio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.events.ProfileChangedEvent;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The profile main tab. Its feed container holds ProfileTabsFragment while a user is signed in,
 * and LoginTabsFragment (login and history) otherwise; a ProfileChangedEvent switches between them.
 * The tab arguments ("tab_id") are handed on to the child.
 */
public class ProfileFragment extends ToolbarFragment {

  public static final String TAG = UtilsCommon.getTag(ProfileFragment.class.getSimpleName());

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    FrameLayout feedContainer = new FrameLayout(inflater.getContext());
    feedContainer.setId(R.id.feed_container);
    return feedContainer;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    EventBusUtils.bindToFragment(this);
    showContent();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handle(ProfileChangedEvent event) {
    if (UtilsCommon.isDead(this)) {
      return;
    }
    showContent();
  }

  /**
   * Puts the child that matches the sign-in state into the feed container; a child that already
   * matches is kept, so a restored one is reused.
   */
  public void showContent() {
    Context context = requireContext();
    boolean signedIn = UserToken.hasToken(context);
    FragmentManager fm = getChildFragmentManager();
    Fragment current = fm.findFragmentById(R.id.feed_container);
    if (signedIn ? current instanceof ProfileTabsFragment : current instanceof LoginTabsFragment) {
      return;
    }
    Fragment content = signedIn ? new ProfileTabsFragment() : new LoginTabsFragment();
    Bundle args = getArguments();
    content.setArguments(args == null ? new Bundle() : new Bundle(args));
    fm.beginTransaction()
        .replace(R.id.feed_container, content, signedIn ? ProfileTabsFragment.TAG : LoginTabsFragment.TAG)
        .commit();
  }
}
