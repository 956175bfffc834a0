package unnamed;

import android.view.View;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Long tap on play: replays the drawing tutorial, as the help button does. */
public final class PlayLongClickListener implements View.OnLongClickListener {
    public final ResultDrawFragment fragment;

    public PlayLongClickListener(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        if (UtilsCommon.isFragmentDead(fragment)) return false;
        fragment.stopPlayback();
        fragment.animatePlayButton(false);
        fragment.runTutorial(true);
        return true;
    }
}
