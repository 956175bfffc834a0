/*
 * Observes DollResourcesState and updates the doll layout screen to match. The error view is
 * visible only for ERROR status. The switch runs on the status ordinal: ordinal 2 fills the error
 * text and then falls into ordinal 1, which shows the progress fragment and sets mNextAdOnResult.
 * Ordinal 0 shows the layout view fragment and the button, and consumes that flag.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollLayoutViewFragment;
import com.velvador.photostudio.doll.DollLayoutsFragment;
import com.velvador.photostudio.doll.DollProgressFragment;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;
import com.velvador.photostudio.utils.ErrorHandler;

public final class DollStateObserver implements Observer {
    public final DollLayoutsFragment layoutsFragment;
    public final View view;
    public final FragmentManager fragmentManager;
    public final FloatingActionButton fab;
    public final DollActivity dollActivity;
    public final TextView textView;

    public DollStateObserver(final DollLayoutsFragment layoutsFragment, final View view, final FragmentManager fragmentManager, final FloatingActionButton fab, final DollActivity dollActivity, final TextView textView) {
        this.layoutsFragment = layoutsFragment;
        this.view = view;
        this.fragmentManager = fragmentManager;
        this.fab = fab;
        this.dollActivity = dollActivity;
        this.textView = textView;
    }

    @Override
    public final void onChanged(final Object o) {
        final DollLayoutsFragment layoutsFragment = this.layoutsFragment;
        final View view = this.view;
        final FragmentManager fragmentManager = this.fragmentManager;
        final FloatingActionButton fab = this.fab;
        final DollActivity dollActivity = this.dollActivity;
        final TextView textView = this.textView;
        final DollResourcesState state = (DollResourcesState)o;
        Objects.requireNonNull(layoutsFragment);
        // A null state changes nothing on screen.
        if (state != null) {
            // View.VISIBLE is 0 and View.GONE is 8, so only the ERROR status shows the error view.
            int visibility;
            if (state.status == DollResourcesState.Status.ERROR) {
                visibility = 0;
            }
            else {
                visibility = 8;
            }
            view.setVisibility(visibility);
            // Branches are chosen by ordinal, so reordering the enum constants changes which
            // branch runs for each status.
            switch (state.status.ordinal()) {
                case 2: {
                    fab.hide();
                    // With no network, the generic no-connection string replaces the
                    // failure-specific text.
                    if (UtilsCommon.isNetworkConnected(dollActivity)) {
                        textView.setText(ErrorHandler.getErrorText(dollActivity, state.failure, false));
                    }
                    else {
                        textView.setText(R.string.no_connection);
                    }
                }
                // falls through to show the progress fragment
                case 1: {
                    fab.hide();
                    final Fragment progressFragment = new DollProgressFragment();
                    progressFragment.setArguments(new Bundle());
                    // commitAllowingStateLoss lets the fragment swap go through even after the
                    // host saved its state, accepting that the change may be lost if state is
                    // restored.
                    fragmentManager.beginTransaction()
                            .replace(R.id.doll_layout, progressFragment, DollProgressFragment.TAG)
                            .commitAllowingStateLoss();
                    // The flag records that a progress or error phase happened, so the next result
                    // can be counted.
                    layoutsFragment.mNextAdOnResult = true;
                    break;
                }
                case 0: {
                    final Bundle bundle = new Bundle();
                    final Fragment viewFragment = new DollLayoutViewFragment();
                    viewFragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.doll_layout, viewFragment, DollLayoutViewFragment.TAG)
                            .commitAllowingStateLoss();
                    fab.show();
                    // The counter rises once per progress-to-result cycle. For example, updates
                    // with ordinals 1, 1, 0 increment it once, and a second 0 right after adds
                    // nothing because the flag was cleared.
                    if (layoutsFragment.mNextAdOnResult) {
                        AnalyticsDeviceInfo.postprocessingAdCounter.incrementAndGet();
                        layoutsFragment.getContext();
                        layoutsFragment.mNextAdOnResult = false;
                    }
                    break;
                }
                // Any other ordinal only gets the error-view visibility update above.
                default:
                    break;
            }
        }
    }
}
