package unnamed;

import android.content.Intent;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.stickers.utils.UtilsCommon;

/** An app was chosen in the share list: the result is sent to it (ACTION_SEND). */
public final class AppsShareActionListener implements AppShareItem.OnAltClickListener {
    public final ShareListFragment fragment;
    public final BaseActivity activity;
    public final ShareListFragment.Client client;

    public AppsShareActionListener(ShareListFragment fragment, BaseActivity activity, ShareListFragment.Client client) {
        this.fragment = fragment;
        this.activity = activity;
        this.client = client;
    }

    @Override
    public void onSelected(AppShareItem shareItem) {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        client.shareWithApp(new Intent(Intent.ACTION_SEND), shareItem);
    }
}
