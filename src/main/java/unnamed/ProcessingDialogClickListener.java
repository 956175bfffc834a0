/*
 * Dialog button listener that, while the SNDStickersProcessingFragment is still available, clears
 * its stickers using the stored context and then calls changePhoto. The button index i is not
 * checked, so every button this listener is attached to does the same.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.velvador.photostudio.wastickers.fragments.SNDStickersProcessingFragment;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class ProcessingDialogClickListener
        implements
        DialogInterface.OnClickListener {

    public final SNDStickersProcessingFragment fragment;
    public final Context context;

    public ProcessingDialogClickListener(
            SNDStickersProcessingFragment fragment,
            Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(
            DialogInterface dialogInterface,
            int i) {
        SNDStickersProcessingFragment processingFragment =
                this.fragment;
        Context context = this.context;

        // A null fragment throws NullPointerException here; an unavailable one makes the click do
        // nothing.
        Objects.requireNonNull(
                processingFragment
        );
        boolean nonContainerCallback =
                UtilsCommon.isFragmentUnavailable(processingFragment);
        if (!nonContainerCallback) {
            processingFragment.clearStickers(
                    context);
            processingFragment.changePhoto();
        }
    }
}
