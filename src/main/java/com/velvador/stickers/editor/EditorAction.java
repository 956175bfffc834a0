package com.velvador.stickers.editor;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

/**
 * One entry of the editor's add menu: the id its click reports, its label and its icon.
 */
public class EditorAction {
    @IdRes
    public final int id;
    @StringRes
    public final int titleRes;
    @DrawableRes
    public final int iconRes;

    public EditorAction(@IdRes int id, @StringRes int title, @DrawableRes int icon) {
        this.id = id;
        this.titleRes = title;
        this.iconRes = icon;
    }
}
