package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.activities.maintab.MainTabActivity;
import com.velvador.photostudio.models.Tab;
import com.velvador.stickers.utils.UtilsCommon;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The tab to show is loaded: it goes to the callback; a tab that no longer exists closes the screen. */
public final class TabObserver implements Observer<Tab> {
    public final MainTabActivity activity;
    public final Function1<Tab, Unit> callback;

    public TabObserver(MainTabActivity activity, Function1<Tab, Unit> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onChanged(Tab tab) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        if (tab == null) {
            activity.finish();
            return;
        }
        callback.invoke(tab);
    }
}
