package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts every file except the one with the given name (null ignores nothing). */
public final class IgnoreNameFilter implements FilenameFilter {
    public final String ignoreName;

    public IgnoreNameFilter(String ignoreName) {
        this.ignoreName = ignoreName;
    }

    @Override
    public boolean accept(File dir, String name) {
        return ignoreName == null || !ignoreName.equals(name);
    }
}
