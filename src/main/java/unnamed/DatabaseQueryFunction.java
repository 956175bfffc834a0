/*
 * Function0 that, each time it is invoked, looks up the shared DbHelper for the stored context and
 * returns whatever randomFreeTemplates gives for a fixed count of four.
 */
package unnamed;

import android.content.Context;

import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.fragments.ResultProgressFragment;

import kotlin.jvm.functions.Function0;

public final class DatabaseQueryFunction implements Function0 {
    public final Context context;

    public DatabaseQueryFunction(Context context2) {
        this.context = context2;
    }

    @Override
    public final Object invoke() {
        DbHelper instance = DbHelper.getInstance(this.context);
        String tag = ResultProgressFragment.TAG;
        return instance.randomFreeTemplates(4);
    }
}
