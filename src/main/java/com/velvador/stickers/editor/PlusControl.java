/*
 * A floating action button whose icon and content description are chosen by a pluggable
 * FabIconProvider. refreshIcon passes the provider this button's ResSetter, and the ResSetter
 * applies an icon only when it differs from the last one set.
 */
package com.velvador.stickers.editor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.velvador.stickers.view.HintedFAB;

public class PlusControl extends HintedFAB {

    public interface FabIconProvider {
        void provideIcon(@NonNull ResSetter resSetter);
    }
    public class ResSetter {
        public int iconRes;

        /**
         * iconRes starts at 0, so the first call with a real resource always applies. A repeat
         * call with the same icon but a different hint leaves the old content description in
         * place.
         */
        public void setIcon(@DrawableRes int iconRes, @StringRes int hintRes) {
            if (this.iconRes != iconRes) {
                this.iconRes = iconRes;
                PlusControl.this.setImageResource(iconRes);
                PlusControl.this.setContentDescription(PlusControl.this.getResources().getString(hintRes));
            }
        }
    }

    public FabIconProvider iconProvider;

    public void setIconResProvider(FabIconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    /**
     * Does nothing until a provider is set. Call it again whenever the state the provider reads
     * has changed.
     */
    public void refreshIcon() {
        if (iconProvider != null) {
            iconProvider.provideIcon(resSetter);
        }
    }

    public ResSetter resSetter = new ResSetter();

    public PlusControl(Context context) {
        super(context);
    }

    public PlusControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
