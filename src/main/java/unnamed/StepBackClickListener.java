package unnamed;

import android.view.View;

import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Step back arrow of a multi-step variant choice: goes to the previous step. */
public final class StepBackClickListener implements View.OnClickListener {
    public final ProcessingVariantDialogFragment fragment;

    public StepBackClickListener(ProcessingVariantDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFragmentDead(fragment)) return;
        fragment.navigateStep(true);
    }
}
