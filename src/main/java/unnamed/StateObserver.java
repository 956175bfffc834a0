package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollLayoutsFragment;
import com.velvador.photostudio.doll.DollProgressFragment;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * State of the doll screen: while the styles load a progress screen shows; once they are there,
 * the layouts screen. Each is put in place only when not already there.
 */
public final class StateObserver implements Observer<DollViewModel.State> {
    public final DollActivity activity;

    public StateObserver(DollActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(DollViewModel.State state) {
        if (state == null || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        if (state == DollViewModel.State.ERROR) {
            activity.finish();
            return;
        }
        boolean ready = state == DollViewModel.State.OK;
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.content_frame);
        if (ready ? current instanceof DollLayoutsFragment : current instanceof DollProgressFragment) return;
        Fragment fragment = ready ? new DollLayoutsFragment() : new DollProgressFragment();
        fragment.setArguments(new Bundle());
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment, ready ? DollLayoutsFragment.TAG : DollProgressFragment.TAG)
                .commitAllowingStateLoss();
    }
}
