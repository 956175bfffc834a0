/*
 * Orders files by comparing only the first b characters of their names as plain strings, where b
 * comes from CrashlyticsReportPersistence. A single shared instance is exposed.
 */
package unnamed;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Comparator;

public final class CrashlyticsFileNameComparator implements Comparator {
    public static final CrashlyticsFileNameComparator INSTANCE = new CrashlyticsFileNameComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;

        Charset charset = CrashlyticsReportPersistence.a;
        String name1 = file1.getName();
        int i = CrashlyticsReportPersistence.b;
        // A file name shorter than b characters makes substring throw
        // StringIndexOutOfBoundsException.
        return name1.substring(0, i).compareTo(file2.getName().substring(0, i));
    }
}
