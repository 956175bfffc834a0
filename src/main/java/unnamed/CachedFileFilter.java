package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

/** Accepts the cached files whose name no pending sticker refers to. */
public final class CachedFileFilter implements FileFilter {
    public final Set<String> usefulFiles;

    public CachedFileFilter(Set<String> usefulFiles) {
        this.usefulFiles = usefulFiles;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && !usefulFiles.contains(file.getName());
    }
}
