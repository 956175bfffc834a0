package com.velvador.stickers.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velvador.stickers.models.StickersGroup;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sticker groups on the device: the built-in packs in the assets ("sticker/&lt;group&gt;/1000/"),
 * packs downloaded into the app's sticker folders, and the groups of installed pack apps
 * (package {@link RemoteResources#PACK_PACKAGE_PREFIX} + suffix, listing their groups in the
 * string array "groups" and each group's stickers in a string array named after the group).
 * Changes are announced on {@link #CONTENT_URI}.
 */
public class StickerCollectionSource {
    public static final Uri CONTENT_URI = Utils.getStickerProviderUri("groups");

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "group_name";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LOADED = "loaded";
    public static final String COLUMN_PAID = "paid";
    public static final String COLUMN_PAID_UP = "paid_up";
    public static final String COLUMN_APK_SUFFIX = "apk_suffix";
    public static final String COLUMN_URIS = "uris";

    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_TITLE, COLUMN_LOADED,
            COLUMN_PAID, COLUMN_PAID_UP, COLUMN_APK_SUFFIX, COLUMN_URIS};
    private static final String ASSET_DIR = "sticker";

    private final Context context;

    public StickerCollectionSource(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The name of a seasonal group to open first; none are configured, so null. */
    public static String getCurrentEvent() {
        return null;
    }

    /** One row per group. */
    public Cursor query() {
        final MatrixCursor cursor = new MatrixCursor(COLUMNS);
        long id = 0;
        final ArrayList<String> seen = new ArrayList<>();
        // built-in packs
        try {
            final String[] groups = context.getAssets().list(ASSET_DIR);
            if (groups != null) {
                for (String group : groups) {
                    final String[] files = context.getAssets().list(ASSET_DIR + "/" + group + "/1000");
                    final ArrayList<Uri> uris = toStickerUris(group, files);
                    if (uris.isEmpty()) continue;
                    seen.add(group);
                    cursor.addRow(row(id++, group, null, true, false, false, null, uris));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // installed pack apps
        final PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            final String pkg = info.packageName;
            if (!pkg.startsWith(RemoteResources.PACK_PACKAGE_PREFIX)) continue;
            final String suffix = pkg.substring(RemoteResources.PACK_PACKAGE_PREFIX.length());
            for (String group : readPackArray(pkg, "groups")) {
                if (seen.contains(group)) continue;
                final ArrayList<Uri> uris = new ArrayList<>();
                for (String item : readPackArray(pkg, group)) {
                    uris.add(UriHelper.buildStickerUri(group, item));
                }
                seen.add(group);
                cursor.addRow(row(id++, group, null, true, false, true, suffix, uris));
            }
        }
        // downloaded packs
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        final String[] downloaded = new File(root, "sticker").list();
        if (downloaded != null) {
            for (String group : downloaded) {
                if (seen.contains(group)) continue;
                final String[] files = UriHelper.getStickerDir(context, group, false).list();
                final ArrayList<Uri> uris = toStickerUris(group, files);
                if (uris.isEmpty()) continue;
                seen.add(group);
                cursor.addRow(row(id++, group, null, true, false, false, null, uris));
            }
        }
        return cursor;
    }

    private static Object[] row(long id, String name, String title, boolean loaded, boolean paid, boolean paidUp,
                                String apkSuffix, List<Uri> uris) {
        return new Object[]{id, name, title, loaded ? 1 : 0, paid ? 1 : 0, paidUp ? 1 : 0, apkSuffix,
                TextUtils.join("\n", uris)};
    }

    /** "name.png" files as sticker uris "sticker://group/name", in name order. */
    private static ArrayList<Uri> toStickerUris(String group, String[] files) {
        final ArrayList<Uri> uris = new ArrayList<>();
        if (files == null) return uris;
        Arrays.sort(files);
        for (String file : files) {
            if (!file.endsWith(".png")) continue;
            uris.add(UriHelper.buildStickerUri(group, file.substring(0, file.length() - 4)));
        }
        return uris;
    }

    private String[] readPackArray(String pkg, String name) {
        try {
            final Resources res = context.getPackageManager().getResourcesForApplication(pkg);
            final int id = res.getIdentifier(name, "array", pkg);
            return id != 0 ? res.getStringArray(id) : new String[0];
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return new String[0];
        }
    }

    /** The groups of a cursor from {@link #query()}, after the recently used stickers. */
    public static ArrayList<StickersGroup> readGroups(Cursor cursor) {
        final ArrayList<StickersGroup> groups = new ArrayList<>();
        groups.add(new StickersGroup.RecentStub());
        if (cursor == null || !cursor.moveToFirst()) return groups;
        final int name = cursor.getColumnIndexOrThrow(COLUMN_NAME);
        final int title = cursor.getColumnIndexOrThrow(COLUMN_TITLE);
        final int loaded = cursor.getColumnIndexOrThrow(COLUMN_LOADED);
        final int paid = cursor.getColumnIndexOrThrow(COLUMN_PAID);
        final int paidUp = cursor.getColumnIndexOrThrow(COLUMN_PAID_UP);
        final int apk = cursor.getColumnIndexOrThrow(COLUMN_APK_SUFFIX);
        final int urisColumn = cursor.getColumnIndexOrThrow(COLUMN_URIS);
        do {
            final String groupName = cursor.getString(name);
            final String uris = cursor.getString(urisColumn);
            final ArrayList<Uri> list = new ArrayList<>();
            if (!TextUtils.isEmpty(uris)) {
                for (String u : uris.split("\n")) list.add(Uri.parse(u));
            }
            final StickersGroup group = new StickersGroup(groupName, list.isEmpty() ? null : list.get(0),
                    cursor.getString(title), cursor.getInt(loaded) != 0, cursor.getInt(paid) != 0,
                    cursor.getInt(paidUp) != 0, null, false, cursor.getString(apk));
            group.uris.addAll(list);
            groups.add(group);
        } while (cursor.moveToNext());
        return groups;
    }

    public StickersGroup getGroup(String groupName) {
        final Cursor cursor = query();
        try {
            for (StickersGroup group : readGroups(cursor)) {
                if (group.groupName.equals(groupName)) return group;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /** The names of the groups an installed pack app brings. */
    public ArrayList<String> getStickerNames(String appIdSuffix) {
        final ArrayList<String> names = new ArrayList<>();
        for (String group : readPackArray(RemoteResources.PACK_PACKAGE_PREFIX + appIdSuffix, "groups")) {
            final StickersGroup stub = new StickersGroup(group, null, null, true, false, true, null, false, appIdSuffix);
            final String title = stub.getName(context);
            names.add(title != null ? title : group);
        }
        return names;
    }
}
