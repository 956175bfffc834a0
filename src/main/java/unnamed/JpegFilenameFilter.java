package unnamed;

import android.webkit.MimeTypeMap;

import com.velvador.photostudio.fragments.EasterEggDialogFragment;

import java.io.File;
import java.io.FilenameFilter;

public final class JpegFilenameFilter implements FilenameFilter {
    public static final JpegFilenameFilter INSTANCE = new JpegFilenameFilter();

    @Override
    public final boolean accept(final File file, final String s) {
        final String prefsName = EasterEggDialogFragment.prefsName;
        // Accepts only names whose extension is exactly "jpeg". Files ending in ".jpg" are
        // rejected.
        return "jpeg".equals(MimeTypeMap.getFileExtensionFromUrl(s));
    }
}
