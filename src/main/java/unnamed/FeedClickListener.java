/*
 * Click handler that calls reloadFeed on its FeedFragment unless UtilsCommon.isFragmentInactive
 * reports the fragment inactive.
 */
package unnamed;

import android.view.View;

import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class FeedClickListener implements View.OnClickListener {
    public final FeedFragment fragment;

    public FeedClickListener(FeedFragment feedFragment) {
        this.fragment = feedFragment;
    }

    @Override
    public final void onClick(View view) {
        FeedFragment feedFragment = fragment;
        // A null fragment fails here with NullPointerException rather than inside the activity
        // check.
        Objects.requireNonNull(feedFragment);
        if (!UtilsCommon.isFragmentInactive(feedFragment)) {
            feedFragment.reloadFeed();
        }
    }
}
