/*
 * Callback for a shortcut's load job that clears the job and drops all pending handler work. It
 * then either starts the main screen with the resulting intent stacked on top, or opens the main
 * activity alone. In both cases it finishes the shortcut activity.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.ShortcutActivity;
import com.velvador.photostudio.utils.KtUtils;

import java.util.ArrayList;

public final class ShortcutResultCallback implements KtUtils.OnPostExecute {
    public final ShortcutActivity activity;
    public final Handler handler;

    public ShortcutResultCallback(ShortcutActivity activity2, Handler handler2) {
        this.activity = activity2;
        this.handler = handler2;
    }

    @Override
    public final void onResult(Object obj) {
        activity.loadJob = null;
        // Passing null removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null);
        Intent intent = (Intent) obj;
        if (intent != null) {
            ArrayList arrayList = new ArrayList<>();
            // The main intent comes first so that backing out of the target screen returns to the
            // main screen.
            arrayList.add(MainActivity.createMainIntent(activity));
            arrayList.add(intent);
            if (arrayList.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
            }
            Intent[] intentArr = (Intent[]) arrayList.toArray(new Intent[arrayList.size()]);
            // NEW_TASK | CLEAR_TASK | TASK_ON_HOME
            intentArr[0] = new Intent(intentArr[0]).addFlags(268484608);
            ContextCompat.startActivities(activity, intentArr, null);
        } else {
            activity.openMainActivity();
        }
        // finish runs on both branches, so the shortcut activity does not stay in the back stack.
        activity.finish();
    }
}
