package unnamed;

import android.net.Uri;

import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.livedata.StatedData;

import kotlin.jvm.functions.Function0;

/**
 * Background part of applying an edited mask on the postprocessing screen: the edited image
 * replaces the current result file (MoveResultImageAction).
 */
public final class EditMaskSuccessCallback implements Function0<StatedData> {
    public final PostprocessingActivity activity;
    public final MoveResultImageAction action;

    public EditMaskSuccessCallback(PostprocessingActivity activity, ProcessingResultEvent resultEvent, Uri originalUri) {
        this.activity = activity;
        this.action = new MoveResultImageAction(resultEvent, originalUri);
    }

    @Override
    public StatedData invoke() {
        return action.invoke();
    }
}
