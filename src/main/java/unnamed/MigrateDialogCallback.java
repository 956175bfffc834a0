package unnamed;

import com.velvador.photostudio.fragments.CompositionLoginFragment;
import com.velvador.photostudio.fragments.InstagramMigrateDialogFragment;
import com.velvador.photostudio.models.SocialProvider;

/**
 * Migrate dialog callback bound to a login fragment. InstagramMigrateDialogFragment handles the
 * button taps itself through {@link #fragment}; outcomes reported here go to the fragment's own
 * migrate callback. Left open for subclasses.
 */
public class MigrateDialogCallback implements InstagramMigrateDialogFragment.Callback {
    public final CompositionLoginFragment fragment;

    public MigrateDialogCallback(CompositionLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMigrateSuccess(SocialProvider provider, Throwable t) {
        fragment.getMigrateCallback().onMigrateSuccess(provider, t);
    }

    @Override
    public void onMigrateCancel(SocialProvider provider) {
        fragment.getMigrateCallback().onMigrateCancel(provider);
    }
}
