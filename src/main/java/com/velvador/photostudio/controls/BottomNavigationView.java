/*
 * Wraps a Material bottom navigation bar inside a LinearLayout and drives it from an array of
 * MenuItem values. MaterialInternalImpl creates the Material bar, makes it the layout's only child
 * and forwards each selection to the outer listener with a flag separating user taps from
 * programmatic selection. setMenu rebuilds the platform menu, giving each item its array index as
 * id, and loads the icons through Glide into MenuItemIconTarget; setSelectedItem selects by that
 * same index. setTheme turns optional toolbar colors into checked/unchecked color state lists and
 * falls back to Material 3 defaults when none are given.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.velvador.photostudio.models.ToolbarTheme;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Arrays;

public class BottomNavigationView extends LinearLayout {
    /**
     * itemId is the array index set by setMenu, and isUserAction is false when the selection comes
     * from setSelectedItem; the Material wrapper ignores the returned value.
     */
    public interface OnNavigationItemSelectedListener {
        boolean onItemSelected(int itemId, boolean isUserAction);
    }

    public BottomNavigationInternal internalView;
    /**
     * Stays -1 until the first selection; setSelectedItem treats a negative value as "never
     * selected" and then always applies the selection.
     */
    public int selectedIndex = -1;
    public MenuItem[] menuItems;
    public OnNavigationItemSelectedListener itemSelectedListener;
    /**
     * These three colors are the ones last applied by setTheme and are compared there to skip
     * repeat work; null means the theme default.
     */
    public Integer textColor;
    public ColorStateList itemTextColors;
    public Integer selectedTextColor;
    public Integer selectedImageColor;
    public ColorStateList itemIconColors;

    /**
     * equals and hashCode let setMenu skip an array whose items are all equal; itemId also serves
     * as the drawable resource id for the placeholder icon.
     */
    public static class MenuItem {
        public final int itemId;
        public final Uri iconUri;
        public final CharSequence title;

        public MenuItem(int itemId, Uri iconUri, CharSequence title) {
            this.itemId = itemId;
            this.iconUri = iconUri;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MenuItem)) return false;

            MenuItem menuItem = (MenuItem)o;

            if (itemId != menuItem.itemId) return false;
            if (iconUri != null ? !iconUri.equals(menuItem.iconUri) : menuItem.iconUri != null)
                return false;
            // title must not be null, because both equals and hashCode call its methods directly.
            return title.equals(menuItem.title);
        }

        @Override
        public int hashCode() {
            int result = itemId;
            result = 31 * result + (iconUri != null ? iconUri.hashCode() : 0);
            result = 31 * result + title.hashCode();
            return result;
        }
    }

    /**
     * Glide target that puts a loaded bitmap onto one platform menu item. Before a load it shows
     * the itemId drawable, and on failure or clear it shows the drawable Glide supplies. Each
     * callback does nothing once the context is dead.
     */
    private static class MenuItemIconTarget extends CustomTarget<Bitmap> {
        @NonNull
        private final Context context;
        private final MenuItem navItem;
        private final android.view.MenuItem menuItem;
        private final CharSequence title;

        public MenuItemIconTarget(MaterialInternalImpl internalView, @NonNull Context context, MenuItem navItem, android.view.MenuItem menuItem, CharSequence title) {
            // SIZE_ORIGINAL asks Glide for the bitmap at its source size, without downscaling to a
            // target size.
            super(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            this.context = context;
            this.navItem = navItem;
            this.menuItem = menuItem;
            this.title = title;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            if(!UtilsCommon.isContextDead(context)) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), resource);
                menuItem.setIcon(drawable);
                menuItem.setTitle(title);
            }
        }

        public final void applyIcon(Drawable drawable) {
            menuItem.setIcon(drawable);
            menuItem.setTitle(title);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable drawable) {
            if(UtilsCommon.isContextDead(context)) {
                return;
            }

            applyIcon(drawable);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if(UtilsCommon.isContextDead(context)) {
                return;
            }

            applyIcon(errorDrawable);
        }

        @Override
        public void onLoadStarted(@Nullable Drawable drawable) {
            if(UtilsCommon.isContextDead(context)) {
                return;
            }

            // The itemId is read as a drawable resource id, so it must name a drawable; the menu
            // item's own id is the array index.
            int resId = navItem.itemId;

            Drawable icon = ContextCompat.getDrawable(context, resId);
            applyIcon(icon);
        }
    }

    public interface BottomNavigationInternal {
    }

    public static class MaterialInternalImpl implements BottomNavigationInternal {
        public com.google.android.material.bottomnavigation.BottomNavigationView bottomNav;
        /**
         * Set true only around setSelectedItemId in setSelectedItem; the listener passes its
         * negation as isUserAction.
         */
        public boolean programmaticSelect;
        public final BottomNavigationView owner;

        public MaterialInternalImpl(BottomNavigationView owner, OnNavigationItemSelectedListener listener) {
            this.owner = owner;
            bottomNav = new com.google.android.material.bottomnavigation.BottomNavigationView(owner.getContext());

            Resources resources = owner.getResources();
            Resources.Theme theme = owner.getContext().getTheme();

            bottomNav.setItemTextColor(ResourcesCompat.getColorStateList(resources, R.color.m3_navigation_bar_item_with_indicator_label_tint, theme));
            bottomNav.setItemIconTintList(ResourcesCompat.getColorStateList(resources, R.color.m3_navigation_bar_item_with_indicator_icon_tint, theme));
            // A null background lets the outer layout's background show through.
            bottomNav.setBackground(null);
            bottomNav.setOnNavigationItemSelectedListener(new com.google.android.material.bottomnavigation.BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {
                    if(listener != null) {
                        listener.onItemSelected(item.getItemId(), !programmaticSelect);
                    }

                    // Returning true always lets Material mark the item as selected, whatever the
                    // outer listener returned.
                    return true;
                }
            });

            // All existing children are cleared first, so the wrapper holds only the Material bar.
            owner.removeAllViews();
            owner.addView(bottomNav);
        }
    }

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        internalView = new MaterialInternalImpl(this, new OnNavigationItemSelectedListener() {
            @Override
            public boolean onItemSelected(int itemId, boolean isUserAction) {
                // selectedIndex follows the selection only while a listener is set and the context
                // is alive; otherwise it keeps its old value.
                if(!UtilsCommon.isContextDead(getContext()) && itemSelectedListener != null) {
                    selectedIndex = itemId;
                    return itemSelectedListener.onItemSelected(itemId, isUserAction);
                }

                return false;
            }
        });
    }

    public int getItemsCount() {
        // Returns 0 when no menu has been set.
        return menuItems != null ? menuItems.length : 0;
    }

    /**
     * Replaces the items. Each platform item takes its index as id, so setSelectedItem and the
     * listener deal in indexes; its icon starts as the itemId drawable and is replaced by the
     * iconUri image once that loads. An equal array changes nothing.
     */
    public void setMenu(MenuItem[] items) {
        // Two null arrays also count as equal. menuItems is stored even when the internal view is
        // not the Material one.
        if(Arrays.equals(menuItems, items)) {
            return;
        }
        menuItems = items;

        if(internalView instanceof MaterialInternalImpl) {
            MaterialInternalImpl materialInternalImpl = (MaterialInternalImpl) internalView;
            Context context = getContext();
            Menu menu = materialInternalImpl.bottomNav.getMenu();
            menu.clear();
            for(int i = 0; items != null && i < items.length; i++) {
                MenuItem navItem = items[i];
                // Group NONE, with id and order both equal to the index i.
                android.view.MenuItem menuItem = menu.add(Menu.NONE, i, i, navItem.title);
                MenuItemIconTarget target = new MenuItemIconTarget(materialInternalImpl, context, navItem, menuItem, navItem.title);
                if(navItem.iconUri != null) {
                    // Glide.with(this) ties the request to this view. Glide first calls
                    // onLoadStarted, so the itemId drawable shows until the bitmap arrives.
                    Glide.with(this).asBitmap().load(navItem.iconUri).into(target);
                } else {
                    // Without a URI, the itemId drawable becomes the final icon.
                    target.onLoadStarted(null);
                }
            }
        }
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setSelectedItem(int index) {
        if(UtilsCommon.isViewDead(this)) {
            return;
        }

        // Example: with selectedIndex at -1, setSelectedItem(0) still calls setSelectedItemId(0),
        // even if the bar already reports id 0 as selected, so the listener fires once.
        boolean isFirstSelect = selectedIndex < 0;
        selectedIndex = index;

        if(internalView instanceof  MaterialInternalImpl) {
            MaterialInternalImpl materialInternalImpl = (MaterialInternalImpl) internalView;

            // the first selection is always applied, later ones only when the item changes
            if(isFirstSelect || materialInternalImpl.bottomNav.getSelectedItemId() != index) {
                // we need to temporary set it to true
                materialInternalImpl.programmaticSelect = true;
                // This relies on the listener running inside setSelectedItemId, so only that call
                // reports isUserAction false.
                materialInternalImpl.bottomNav.setSelectedItemId(index);
                materialInternalImpl.programmaticSelect = false;
            }
        }
    }

    public void setTheme(ToolbarTheme theme, int backgroundColor) {
        // A null theme makes all the colors null, which leads to the Material defaults.
        Integer tabBarBackground = theme != null ? theme.tabBarBackground : null;

        Integer tabBarTextColor = theme != null ? theme.tabBarTextColor : null;
        Integer tabBarSelectedTextColor = theme != null ? theme.tabBarSelectedTextColor : null;
        Integer tabBarSelectedImageColor = theme != null ? theme.tabBarSelectedImageColor : null;

        // Only the three text and image colors are compared; tabBarBackground and backgroundColor
        // are not part of this check.
        if(UtilsCommon.objectsEqual(this.textColor, tabBarTextColor) && UtilsCommon.objectsEqual(this.selectedTextColor, tabBarSelectedTextColor) && UtilsCommon.objectsEqual(this.selectedImageColor, tabBarSelectedImageColor)) {
            return;
        }

        this.textColor = tabBarTextColor;
        this.selectedTextColor = tabBarSelectedTextColor;
        this.selectedImageColor = tabBarSelectedImageColor;

        Resources resources = getResources();
        Resources.Theme currentTheme = getContext().getTheme();

        if(this.textColor != null || this.selectedTextColor != null || this.selectedImageColor != null) {
            // A color the theme leaves null falls back to the matching Material theme attribute.
            int textColorInt = this.textColor != null ? this.textColor : MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant);
            int selectedTextColorInt = this.selectedTextColor != null ? this.selectedTextColor : MaterialColors.getColor(this, com.velvador.photostudiopro.R.attr.colorOnSurface);
            int selectedImageColorInt = this.selectedImageColor != null ? this.selectedImageColor : MaterialColors.getColor(this, R.attr.colorOnSecondaryContainer);

            // The checked state must come first, because the empty state set matches every state;
            // checked items get selectedTextColorInt and all others get textColorInt.
            this.itemTextColors = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[0]
                    },
                    new int[]{selectedTextColorInt, textColorInt}
            );

            // When the selected text and image colors are equal, the icons reuse the text list
            // instead of building a second one.
            if(UtilsCommon.objectsEqual(selectedTextColorInt, selectedImageColorInt)) {
                this.itemIconColors = this.itemTextColors;
            } else {
                this.itemIconColors = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[0]
                        },
                        new int[]{selectedImageColorInt, textColorInt}
                );
            }
        } else {
            // With no theme colors at all, both lists are cleared, and the code below substitutes
            // the Material 3 tints.
            this.itemIconColors = null;
            this.itemTextColors = null;
        }

        ColorStateList itemTextColors = this.itemTextColors;
        if(itemTextColors == null) {
            itemTextColors =  ResourcesCompat.getColorStateList(resources, R.color.m3_navigation_bar_item_with_indicator_label_tint, currentTheme);
        }

        ColorStateList itemIconColors = this.itemIconColors;
        if(itemIconColors == null) {
            itemIconColors =  ResourcesCompat.getColorStateList(resources, R.color.m3_navigation_bar_item_with_indicator_icon_tint, currentTheme);
        }

        // Example: when either selectedImageColor or tabBarBackground is set, the active indicator
        // is selectedImageColor (or colorOnSecondaryContainer) layered over backgroundColor at 10%
        // opacity; otherwise it is colorSecondaryContainer.
        int iconBackgroundColor = (selectedImageColor != null || tabBarBackground != null) ?
                MaterialColors.layer(backgroundColor, selectedImageColor != null ? selectedImageColor : MaterialColors.getColor(this, R.attr.colorOnSecondaryContainer), 0.1f) :
                MaterialColors.getColor(this, R.attr.colorSecondaryContainer);

        ColorStateList colorStateList = ColorStateList.valueOf(iconBackgroundColor);

        if(internalView instanceof MaterialInternalImpl) {
            MaterialInternalImpl materialInternalImpl = (MaterialInternalImpl) internalView;
            materialInternalImpl.bottomNav.setItemTextColor(itemTextColors);
            materialInternalImpl.bottomNav.setItemIconTintList(itemIconColors);
            materialInternalImpl.bottomNav.setItemActiveIndicatorColor(colorStateList);
        }
    }
}
