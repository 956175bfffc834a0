package unnamed;

import android.view.View;

import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Result screen title (with its help icon): shows the result tutorial again. */
public final class ResultTutorialTitleClickListener implements View.OnClickListener {
    public final ResultFragment fragment;

    public ResultTutorialTitleClickListener(ResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFragmentInvalid(fragment)) return;
        new TutorialStarter(fragment).run();
    }
}
