/*
 * Keeps a PhotoLab instance and a Context as final fields of a configuration change callback. It
 * declares no methods, so this class itself adds no behaviour when a change occurs.
 */
package unnamed;

import android.content.Context;

import com.velvador.photostudio.PhotoLab;
import com.velvador.photostudio.utils.ConfigurationChangeListener;

public final class PhotoLabConfigCallback implements ConfigurationChangeListener.Callback {
    public final PhotoLab photoLab;
    public final Context context;

    public PhotoLabConfigCallback(PhotoLab photoLab, Context context) {
        this.photoLab = photoLab;
        this.context = context;
    }
}
