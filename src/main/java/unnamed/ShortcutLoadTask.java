package unnamed;

import android.content.Context;
import android.content.Intent;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ShortcutActivity;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.TemplateModel;

import kotlin.jvm.functions.Function0;

/**
 * "Feeling lucky" shortcut: picks a random free template and returns the intent that opens its
 * photo chooser, or null when none can be picked.
 */
public final class ShortcutLoadTask implements Function0<Intent> {
    public final ShortcutActivity activity;
    public final Context context;

    public ShortcutLoadTask(ShortcutActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public Intent invoke() {
        try {
            TemplateModel template = DbHelper.getInstance(context).randomFreeTemplate();
            return template == null ? null : NewPhotoChooserActivity.createIntent(context, template);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
