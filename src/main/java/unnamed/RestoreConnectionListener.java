package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.ResultWebProcessingFragment;
import com.velvador.photostudio.fragments.TagsListFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The network is back: the tags list loads its tags if it has none yet; the web processing
 * screen reloads its page.
 */
public final class RestoreConnectionListener implements ConnectionLiveData.RestoreConnectionListener {
    public final TagsListFragment tagsFragment;
    public final ResultWebProcessingFragment webFragment;

    public RestoreConnectionListener(TagsListFragment fragment) {
        this.tagsFragment = fragment;
        this.webFragment = null;
    }

    public RestoreConnectionListener(ResultWebProcessingFragment fragment) {
        this.tagsFragment = null;
        this.webFragment = fragment;
    }

    @Override
    public void onConnectionRestored() {
        if (tagsFragment != null) {
            tagsFragment.loadTagsIfNeeded();
        } else if (webFragment != null && !UtilsCommon.isDead(webFragment)) {
            webFragment.reload();
        }
    }
}
