/*
 * Takes a map from file path to flag and, when invoked, sets the flag to true for each path that
 * names an existing regular file. The caller's map is edited in place and the same map is
 * returned. Entries for missing paths keep their old value. Any error during the scan is reported
 * through AnalyticsUtils with the activity's application context.
 */
package unnamed;

import android.app.Activity;

import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Marks every path in the map whose file exists; errors are reported to analytics.
 */
public final class FileExistenceChecker implements Function0<Map<String, Boolean>> {

    public final ConstructorActivity activity;
    public final Map<String, Boolean> filePaths;

    public FileExistenceChecker(ConstructorActivity activity, Map<String, Boolean> filePaths) {
        this.activity = activity;
        this.filePaths = filePaths;
    }

    @Override
    public final Map<String, Boolean> invoke() {
        Activity $this = this.activity;
        Map<String, Boolean> filePaths = this.filePaths;
        try {

            Iterator<Map.Entry<String, Boolean>> iterator = filePaths.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> entry = iterator.next();
                // isFile is false for a directory or a missing path, so such entries keep their
                // value.
                if (new File(entry.getKey()).isFile()) {
                    // setValue writes through to the map without a structural change, so the
                    // iterator stays valid.
                    entry.setValue(true);
                }
            }
        } catch (Throwable th) {
            // A failure stops the scan partway; entries already set stay true and the map is still
            // returned.
            AnalyticsUtils.reportException(th, $this.getApplicationContext());
        }

        return filePaths;
    }
}
