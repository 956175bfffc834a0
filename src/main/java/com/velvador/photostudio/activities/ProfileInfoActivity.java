/*
 * Shows one user list, which is the likes, followers or following list, in a ProfileInfoFragment
 * under a toolbar. The "user_action" UserInfo extra drives both parts: updateTitle picks the
 * toolbar title from its kind, and onCreate passes it with the title extra into the fragment's
 * arguments.
 */
package com.velvador.photostudio.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.fragments.ProfileInfoFragment;
import com.velvador.photostudio.models.UserInfo;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class ProfileInfoActivity extends ToolbarActivity {

    /**
     * Public constant that nothing in this class reads.
     */
    public static final int DEFAULT_MODE = 0;

    @SuppressWarnings("unused")
    private static final String LOG_TAG = UtilsCommon.getTag(ProfileInfoActivity.class.getSimpleName());

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.ic_back);

        UserInfo userInfo = getIntent().getParcelableExtra("user_action");
        final UserInfo.Kind action = userInfo.kind;
        // ACTIVITY maps to the likes title and FOLLOWERS to the followers title. Every other kind
        // falls through to the following title.
        int title = (action == UserInfo.Kind.ACTIVITY ? R.string.profile_likes_tab :
                action == UserInfo.Kind.FOLLOWERS ? R.string.profile_followers_tab :
                        R.string.profile_following_tab
        );

        setToolbarTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.get(this);
        final Intent intent = getIntent();

        setContentBackgroundColor(R.attr.mainBgColor);

        final FragmentManager fm = getSupportFragmentManager();
        // The fragment manager restores the fragment under its tag after recreation. A new
        // fragment is therefore added only on first creation, which keeps two copies from stacking
        // in the content frame.
        final Fragment userFragment = fm.findFragmentByTag(ProfileInfoFragment.TAG);

        if (userFragment == null) {
            final UserInfo userAction = intent.getParcelableExtra("user_action");
            final String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            Fragment profileInfoFragment = new ProfileInfoFragment();
            Bundle args = new Bundle();
            args.putParcelable("user_action", userAction);
            args.putString(Intent.EXTRA_TITLE, title);
            profileInfoFragment.setArguments(args);

            // add operation (opcode 1) into the content frame
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content_frame, profileInfoFragment, ProfileInfoFragment.TAG);
            // Commits even if the state is already saved, accepting that this add may be lost
            // instead of throwing.
            transaction.commitAllowingStateLoss();
        }
    }
}
