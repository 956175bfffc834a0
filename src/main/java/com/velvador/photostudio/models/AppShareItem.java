/*
 * Wraps a resolved share target (a ResolveInfo plus a provider string and a Kind) as a Parcelable,
 * optionally holding further AppShareItem entries as alternatives. Whether alternatives exist
 * decides the icon and label: with them, the application's icon and label are shown; without them,
 * the activity's own. showAltResolveInfo turns this item and its alternatives into a horizontal
 * popup above an anchor view and reports the chosen entry through OnAltClickListener. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them: provider, kind,
 * resolveInfo, then the alternatives list.
 */
package com.velvador.photostudio.models;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.ShareAppsAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent.Kind;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AltShareItemClickListener;
import unnamed.StringUtils;

public class AppShareItem implements Parcelable {

    /**
     * Also serves as the group key handed to GroupRecyclerViewAdapter when the alternatives popup
     * is built.
     */
    public static final String EXTRA = UtilsCommon.getTag(AppShareItem.class.getSimpleName());
    /**
     * Both create paths ignore the supplied loader and delegate to the Parcel constructor, which
     * picks its own class loaders per field.
     */
    public static final ClassLoaderCreator<AppShareItem> CREATOR = new ClassLoaderCreator<AppShareItem>() {

        @Override
        public AppShareItem createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public AppShareItem createFromParcel(Parcel source, ClassLoader loader) {
            return new AppShareItem(source);
        }

        @Override
        public AppShareItem[] newArray(int size) {
            return new AppShareItem[size];
        }
    };

    @Nullable
    public static String getPackageNameOrNull(@Nullable ResolveInfo resolveInfo) {
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                final ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    return applicationInfo.packageName;
                }
            }
        }
        return null;
    }

    @NonNull
    public final String provider;
    @NonNull
    public final ResolveInfo resolveInfo;
    @NonNull
    public final Kind kind;
    /**
     * Stays null until addAltShareItem or a constructor supplies a list; hasAltResolveInfo treats
     * null and empty the same.
     */
    @Nullable
    public ArrayList<AppShareItem> altShareItems;

    public AppShareItem(@NonNull String provider, @NonNull Kind kind, @NonNull ResolveInfo resolveInfo) {
        this(provider, kind, resolveInfo, null);
    }

    public AppShareItem(@NonNull String provider, @NonNull Kind kind, @NonNull ResolveInfo resolveInfo, @Nullable ArrayList<AppShareItem> altList) {
        this.provider = provider;
        this.kind = kind;
        this.resolveInfo = resolveInfo;
        this.altShareItems = altList;
    }

    public AppShareItem(@NonNull Parcel source) {
        // Reads in writeToParcel's order; reordering either side would feed fields the wrong
        // values.
        this(source.readString(), source.readParcelable(Kind.class.getClassLoader()), source.readParcelable(ResolveInfo.class.getClassLoader()), UtilsCommon.readParcelableList(source, AppShareItem.class.getClassLoader()));
    }

    public void addAltShareItem(@NonNull AppShareItem item) {
        if (altShareItems == null) {
            // Allocated lazily with capacity 1, so items without alternatives carry no list at
            // all.
            altShareItems = new ArrayList<>(1);
        }
        altShareItems.add(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unlike getPackageNameOrNull, this getter and the package-name getter below dereference
     * activityInfo directly and so require a fully populated ResolveInfo.
     */
    public String getClassName() {
        return resolveInfo.activityInfo.name;
    }

    public String getPackageName() {
        return resolveInfo.activityInfo.applicationInfo.packageName;
    }

    @Nullable
    public String getPackageNameOrNull() {
        return getPackageNameOrNull(resolveInfo);
    }

    public String getTargetActivity() {
        return resolveInfo.activityInfo.targetActivity;
    }

    public boolean hasAltResolveInfo() {
        return !UtilsCommon.isEmpty(altShareItems);
    }

    public void loadIcon(@NonNull PackageManager pm, @NonNull ImageView image, RequestManager glide) {
        boolean hasAltResolveInfo = hasAltResolveInfo();
        // With alternatives the application icon resource is used, otherwise the resolve-specific
        // icon; 0 means no resource id is available.
        int altIcon = hasAltResolveInfo ? resolveInfo.activityInfo.applicationInfo.icon : resolveInfo.getIconResource();
        if (altIcon != 0) {
            RequestBuilder<Drawable> rb = glide.load(Uri.parse(StringUtils.newBuilder("android.resource://").append(getPackageName()).append("/").append(altIcon).toString()));
            rb.listener(new GlideUtils.AndroidResRequestListener()).into(image);
        } else {
            // No resource id, so the drawable is loaded synchronously from the PackageManager
            // using the same app-versus-activity choice.
            image.setImageDrawable(hasAltResolveInfo ? resolveInfo.activityInfo.applicationInfo.loadIcon(pm) : resolveInfo.loadIcon(pm));
        }
    }

    public CharSequence loadLabel(@NonNull PackageManager pm) {
        // Follows the same rule as loadIcon: application label when alternatives exist, activity
        // label otherwise.
        return hasAltResolveInfo() ? resolveInfo.activityInfo.applicationInfo.loadLabel(pm) : resolveInfo.loadLabel(pm);

    }

    public void loadLabel(@NonNull PackageManager pm, @NonNull TextView text) {
        text.setText(loadLabel(pm));
    }

    /**
     * Matches on package and activity class name only; provider, kind and alternatives play no
     * part.
     */
    public boolean resolveInfoEquals(@NonNull AppShareItem other) {
        return resolveInfoEquals(other.getPackageName(), other.getClassName());
    }

    public boolean resolveInfoEquals(@NonNull String packageName, @NonNull String className) {
        return packageName.equals(getPackageName()) && className.equals(getClassName());
    }

    public PopupWindow showAltResolveInfo(@NonNull View anchor, @NonNull OnAltClickListener listener) {
        // Returns null when there are no alternatives, so callers must handle a missing popup.
        if (UtilsCommon.isEmpty(altShareItems)) {
            return null;
        }

        ArrayList<AppShareItem> shareItems = new ArrayList<>(altShareItems.size() + 1);
        // Prepends a copy of this item built without its alternatives, so choosing the first entry
        // yields a plain single target.
        shareItems.add(new AppShareItem(provider, kind, resolveInfo));
        shareItems.addAll(altShareItems);

        final Context context = anchor.getContext();
        // Inflated with no parent; the layout's root must be a RecyclerView or this cast fails.
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.share_alt_popup, null);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        Activity activity = UtilsCommon.getActivity(context);
        if (activity instanceof BaseActivity) {
            // Reuses the activity's shared view pool only when the host is a BaseActivity.
            recyclerView.setRecycledViewPool(((BaseActivity) activity).getRecycledViewPool());
        }

        ShareAppsAdapter adapter = new ShareAppsAdapter(context, new AltShareItemClickListener(shareItems, listener));
        adapter.setItems(shareItems);
        recyclerView.setAdapter(new GroupRecyclerViewAdapter(EXTRA, Collections.singletonList(adapter)));
        // Both dimensions wrap content and the window is focusable, so it takes input focus while
        // shown.
        PopupWindow popup = new PopupWindow(recyclerView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        MaterialShapeDrawable materialBackground = MaterialShapeDrawable.createWithElevationOverlay(context, UtilsCommon.dpToPx(16));
        materialBackground.setCornerSize(UtilsCommon.dpToPx(2));
        popup.setBackgroundDrawable(materialBackground);
        popup.setAnimationStyle(R.style.expandable_above_animation);
        popup.setElevation(UtilsCommon.dpToPx(8));

        final int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Center the popup horizontally on the anchor and place it above the share list
        int x = loc[0] + (anchor.getWidth() / 2) - context.getResources().getDimensionPixelSize(R.dimen.share_list_padding_horizontal);
        int width = adapter.itemWidth;
        // Continuing the example, three items of width 80 shift x left by 120 to 214, centering
        // the row on the anchor.
        x -= (shareItems.size() * width) / 2;
        // Y is the anchor's top minus the share list height, placing the popup that far above the
        // anchor.
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, loc[1] - context.getResources().getDimensionPixelSize(R.dimen.share_list_height));
        return popup;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeParcelable(kind, flags);
        dest.writeParcelable(resolveInfo, flags);
        // The alternatives list is written last, matching the Parcel constructor's final read.
        UtilsCommon.writeList(dest, altShareItems, flags);
    }

    /**
     * Receives whichever entry is picked from the alternatives popup, including the prepended copy
     * of the main item.
     */
    public interface OnAltClickListener {
        void onSelected(@NonNull AppShareItem shareItem);
    }
}
