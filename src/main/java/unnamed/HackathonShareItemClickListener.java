/*
 * Handles a tap on a share target in HackathonShareDialogFragment. It records the chosen item's
 * package and class names on the fragment, then either shares at once or, while no URL is known
 * yet, only shows a wait dialog. The dialog is dismissed after a share that returns true; a failed
 * share leaves it open.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.HackathonShareDialogFragment;
import com.velvador.photostudio.fragments.ProgressDialogFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public final class HackathonShareItemClickListener implements OnItemClickListener {
    public final HackathonShareDialogFragment fragment;

    public HackathonShareItemClickListener(HackathonShareDialogFragment hackathonShareDialogFragment) {
        this.fragment = hackathonShareDialogFragment;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        HackathonShareDialogFragment hackathonShareDialogFragment = this.fragment;
        boolean flag = true;
        // Taps are ignored once the fragment is unavailable or while its adapter is still null.
        if (!UtilsCommon.isFragmentUnavailable(hackathonShareDialogFragment) && hackathonShareDialogFragment.adapter != null) {
            int position = viewHolder.getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, returned when the holder is no longer bound to an
            // adapter item.
            if (position != -1) {
                AppShareItem item = hackathonShareDialogFragment.adapter.getItem(position);
                if (item != null) {
                    hackathonShareDialogFragment.mPackageName = item.getPackageName();
                    hackathonShareDialogFragment.mActivityName = item.getClassName();
                    // With an empty or null mUrl only the progress dialog is shown here; no share
                    // is attempted and the dialog stays open.
                    if (TextUtils.isEmpty(hackathonShareDialogFragment.mUrl)) {
                        ProgressDialogFragment.show(hackathonShareDialogFragment.requireContext(), hackathonShareDialogFragment.getChildFragmentManager(), R.string.share_wait);
                    }
                    else {
                        // flag ends false when the fragment has become unavailable or share
                        // returns false; because of short-circuiting, prepareShareData and share
                        // are not called on an unavailable fragment.
                        if (UtilsCommon.isFragmentUnavailable(hackathonShareDialogFragment) || !hackathonShareDialogFragment.share(hackathonShareDialogFragment.prepareShareData())) {
                            flag = false;
                        }

                        if (flag) {
                            hackathonShareDialogFragment.dismissAllowingStateLoss();
                        }
                    }
                }
            }
        }
    }
}
