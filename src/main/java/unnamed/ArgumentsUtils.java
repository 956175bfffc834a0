package unnamed;

import android.os.Bundle;

/** Reads the page-selection flag a tab host puts in a page fragment's arguments. */
public final class ArgumentsUtils {
    public static final String EXTRA_FORCE_PAGE_SELECTED = "extra_force_page_selected";

    private ArgumentsUtils() {
    }

    public static boolean isPageSelected(Bundle args) {
        return args != null && args.getBoolean(EXTRA_FORCE_PAGE_SELECTED, false);
    }
}
