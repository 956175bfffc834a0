package unnamed;

import com.velvador.photostudio.models.TemplateIcons;

/** Shared TemplateIcons logic. */
public final class TemplateIconsHelper {
    private TemplateIconsHelper() {
    }

    /** Any kind of animal detection: generic, cat or dog. */
    public static boolean hasAnyAnimalDetection(TemplateIcons icons) {
        return icons.hasAnimalDetection() || icons.hasCatDetection() || icons.hasDogDetection();
    }
}
