package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.draw.DrawSaveTask;
import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Save dialog of the drawing: "video" (positive) or "static" (negative). A format already saved
 * since the last edit is used as is; otherwise it is saved first, behind the lock frame, and
 * DrawSaveTask finishes with the result.
 */
public final class SaveChoiceListener implements DialogInterface.OnClickListener {
    public final ResultDrawFragment fragment;

    public SaveChoiceListener(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentDead(fragment)) return;
        boolean video = which == DialogInterface.BUTTON_POSITIVE;
        String saved = video ? fragment.mSavedVideoUriString : fragment.mSavedPhotoUriString;
        if (saved != null) {
            fragment.finishWithResult(video);
            return;
        }
        if (fragment.saveTask != null && !fragment.saveTask.isCancelled()) {
            fragment.saveTask.cancel(true);
        }
        fragment.setLockFrame(true, 0.5f);
        fragment.saveTask = new DrawSaveTask(fragment, video);
        fragment.saveTask.execute();
    }
}
