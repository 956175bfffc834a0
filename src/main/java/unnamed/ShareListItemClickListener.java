package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * Item click handler for ShareListFragment that, while the fragment is available, sends a
 * "photolab_share_tapped" event through the activity's VMAnalyticManager and then asks the client
 * to refresh the share view. The clicked view holder and view are not read, so every item click
 * does the same.
 */
public final class ShareListItemClickListener
        implements OnItemClickListener {

    public final ShareListFragment fragment;
    public final BaseActivity activity;
    public final ShareListFragment.Client client;

    public ShareListItemClickListener(ShareListFragment fragment,
                                      BaseActivity activity,
                                      ShareListFragment.Client client) {
        this.fragment = fragment;
        this.activity = activity;
        this.client = client;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        ShareListFragment shareListFragment =
                fragment;
        BaseActivity baseActivity =
                this.activity;
        ShareListFragment.Client shareClient =
                this.client;

        // A null fragment throws NullPointerException here; an unavailable one makes the click do
        // nothing.
        Objects.requireNonNull(
                shareListFragment
        );
        boolean nonContainerCallback =
                UtilsCommon.isFragmentUnavailable(shareListFragment);
        if (!nonContainerCallback) {
            // from stays null unless the template is a ConstructorModel, where it becomes
            // "construct"; a null template fails instanceof and also gives null.
            String from =
                    null;
            boolean containerCallback =
                    shareListFragment.template instanceof ConstructorModel;
            if (containerCallback) {
                from = "construct";
            }

            String eventName =
                    AnalyticsEvent.TAG;

            VMAnalyticManager analyticManager =
                    AnalyticsWrapper
                            .getAnalyticManager(baseActivity);

            EventParams.Builder builder =
                    EventParams
                            .builder();

            // putString receives from even when it is null.
            builder.putString("from", from);

            EventParams eventParams =
                    builder.getParams();

            boolean auto = false;

            // The event is sent before refreshShareView, so it is logged even if the refresh later
            // throws.
            analyticManager
                    .sendEvent("photolab_share_tapped",
                            eventParams,
                            auto);

            shareClient.refreshShareView();
        }
    }
}
