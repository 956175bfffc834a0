package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.velvador.photostudio.fragments.EasterEggDialogFragment;

/**
 * Long tap on the memory button: frees the bitmaps that taps on it allocated, then shows the
 * memory figures again.
 */
public final class MemoryLongClickListener implements View.OnLongClickListener {
    public final EasterEggDialogFragment fragment;

    public MemoryLongClickListener(EasterEggDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        for (Bitmap bitmap : EasterEggDialogFragment.allocatedBitmaps) {
            bitmap.recycle();
        }
        EasterEggDialogFragment.allocatedBitmaps.clear();
        System.gc();
        fragment.updateMemoryInfo();
        return true;
    }
}
