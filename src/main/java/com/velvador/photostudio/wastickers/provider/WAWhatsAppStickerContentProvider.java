/*
 * Serves locally generated sticker packs to other apps through a read-only content provider. query
 * returns pack metadata and each pack's sticker list as MatrixCursors, and openAssetFile streams
 * each sticker or tray image. Pack data comes from WAContentFileParser into the shared
 * stickerPacks list. updateUriMatcher rebuilds the static matcher whose codes drive getType, query
 * and openAssetFile. A refresh, triggered by call, by a query on the refresh path or by onCreate,
 * reloads the packs and publishes a new matcher, and any failure while opening an image falls back
 * to a bundled asset.
 */
package com.velvador.photostudio.wastickers.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.velvador.photostudio.wastickers.services.WAStickerIndexingService;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@TargetApi(21)
public class WAWhatsAppStickerContentProvider extends ContentProvider {

  public static String authority;
  /**
   * WAStickerIndexingService passes this URI to ContentResolver.call to trigger a reload; call
   * itself checks only the method name, not this path.
   */
  public static Uri refreshUri;
  /**
   * Starts with no patterns, so every URI matches -1 until updateUriMatcher runs in onCreate;
   * volatile so a matcher swapped in by a refresh is seen by every thread serving requests.
   */
  public static volatile UriMatcher uriMatcher;

  static {
    UtilsCommon.getLogTag(WAWhatsAppStickerContentProvider.class.getSimpleName());
    authority = "com.velvador.photostudiopro.whatsappstickercontentprovider";
    new Uri.Builder().scheme("content").authority(authority).appendPath("metadata").build();
    refreshUri = new Uri.Builder().scheme("content").authority(authority).appendPath("refresh").build();
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  }

  /**
   * Null until first loaded; a reload replaces the whole list rather than editing it in place.
   */
  public List<StickerPack> stickerPacks;

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public String getType(Uri uri) {
    // Codes come from updateUriMatcher: 1 all-pack metadata, 2 one pack, 3 a pack's sticker list,
    // 4 sticker image, 5 tray image; the refresh code 6 and unmatched -1 fall through to the
    // exception.
    final int code = uriMatcher.match(uri);
    switch (code) {
      case 1:
        return "vnd.android.cursor.dir/vnd." + authority + "." + "metadata";
      case 2:
        return "vnd.android.cursor.item/vnd." + authority + "." + "metadata";
      case 3:
        return "vnd.android.cursor.dir/vnd." + authority + "." + "stickers";
      case 4:
        return "image/webp";
      case 5:
        return "image/png";
    }
    throw new IllegalArgumentException("Unknown URI: " + uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public boolean onCreate() {
    // Throws IllegalStateException if the authority does not begin with the app's package name,
    // which stops the provider from starting.
    updateUriMatcher();
    return true;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
    try {
      // Only file names registered for a known pack match here; any other path gives -1 and,
      // through the catch below, the bundled demo sticker.
      final int matchCode = uriMatcher.match(uri);
      switch (matchCode) {
        case 4:
          return findStickerAsset(uri);
        case 5:
          // Code 5 answers with the bundled pack icon asset, not the tray file that
          // findStickerAsset would render.
          return getContext().getAssets().openFd("whatsapp_pack_icon.png");
      }
      throw new IllegalArgumentException("Unknown URI: " + uri);
    } catch (Throwable e) {
      try {
        // just return demo image instead
        return getContext().getAssets().openFd("whatsapp_sticker.webp");
      }
      catch (Throwable ee) {
        ee.printStackTrace();
        throw new IllegalStateException(ee);
      }
    }
  }

  // url = content://authority/stickers_asset/packIdentifier/stickerName
  public final AssetFileDescriptor findStickerAsset(Uri uri) throws IllegalArgumentException {
    List<String> pathSegments = uri.getPathSegments();
    // Expects exactly stickers_asset, the pack identifier and the file name; the first segment is
    // not rechecked because the matcher already required it.
    if (pathSegments.size() != 3) {
      throw new IllegalArgumentException("path segments should be 3, uri is: " + uri);
    }
    String fileName = pathSegments.get(pathSegments.size() - 1);
    String identifier = pathSegments.get(pathSegments.size() - 2);
    if (TextUtils.isEmpty(identifier)) {
      throw new IllegalArgumentException("identifier is empty, uri: " + uri);
    }
    if (TextUtils.isEmpty(fileName)) {
      throw new IllegalArgumentException("file name is empty, uri: " + uri);
    }

    //making sure the file that is trying to be fetched is in the list of stickers.
    for (StickerPack stickerPack : getStickerPacks()) {
      if (identifier.equals(stickerPack.identifier)) {
        // The tray icon is rendered from the pack's first sticker image at tray size; a pack with
        // no stickers throws IndexOutOfBoundsException here.
        if (fileName.equals(stickerPack.trayImageFile)) {
          return openStickerFile(uri, stickerPack.stickers.get(0), true);
        } else {
          for (Sticker sticker : stickerPack.stickers) {
            if (fileName.equals(sticker.imageFile)) {
              return openStickerFile(uri, sticker, false);
            }
          }
        }
      }
    }
    // Reached when no pack has this identifier or when the file name belongs to none of that
    // pack's stickers.
    throw new IllegalArgumentException("Unknown URI: " + uri);
  }

  public final AssetFileDescriptor openStickerFile(Uri uri, Sticker sticker, boolean isTray) {
    try {
      // May block while the image is rendered and compressed if no usable cached file exists yet;
      // rendering failures arrive as IllegalStateException, which the IOException handler below
      // does not catch.
      File file = WAStickerIndexingService.getStickerFile(getContext(), sticker.image, isTray);
      return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
    catch (IOException e) {
      Log.e(Objects.requireNonNull(getContext()).getPackageName(), "IOException when getting asset file, uri:" + uri, e);
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // if there was an error in fetching code the value will be -1
    final int matchCode = uriMatcher.match(uri);
    switch (matchCode) {
      case 6:
        // Rebuilding the matcher also reloads the packs; null is returned because the refresh path
        // carries no data.
        updateUriMatcher();
        return null;
    }

    if (matchCode == 1) { //metadata
      return createPackListCursor(uri, getStickerPacks());
    } else if (matchCode == 2) {//metadata for one item
      String lastSegment = uri.getLastPathSegment();
      //filtering the results for the one we need
      for (StickerPack stickerPack : getStickerPacks()) {
        // Only the first pack with a matching identifier is returned.
        if (lastSegment.equals(stickerPack.identifier)) {
          //only that one sticker pack is added in this case.
          return createPackListCursor(uri, Collections.singletonList(stickerPack));
        }
      }
      // An unknown identifier yields an empty cursor with the full column set rather than an
      // exception.
      return createPackListCursor(uri, new ArrayList<>()); //there is no such sticker pack in the list.
    } else if (matchCode == 3) { // [base_url]/stickers/com.package.etc
      String lastSegment = uri.getLastPathSegment();
      MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
      for (StickerPack stickerPack : getStickerPacks()) {
        // Every pack with this identifier contributes rows, and an unknown identifier leaves the
        // cursor empty.
        if (lastSegment.equals(stickerPack.identifier)) {
          for (Sticker sticker : stickerPack.stickers) { //no need to check for duplicate items because we are getting them from the list of sticker packs.
            // Emojis are flattened into one comma-separated string, so a sticker tagged with
            // emojis a and b gets "a,b".
            cursor.addRow(new Object[]{sticker.imageFile, TextUtils.join(",", sticker.emojis)});
          }
        }
      }
      cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
      return cursor;
    }
    throw new IllegalArgumentException("Unknown URI: " + uri);
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (TextUtils.equals("refresh", method)) {
      updateUriMatcher();
    }
    return null;
  }

  public final Cursor createPackListCursor(Uri uri, List<StickerPack> stickerPackList) {
    // Column names and their order must line up with the add calls below one by one; a shifted add
    // would put values under the wrong column.
    MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier",
        "sticker_pack_name",
        "sticker_pack_publisher",
        "sticker_pack_icon",
        "android_play_store_link",
        "ios_app_download_link",
        "sticker_pack_publisher_email",
        "sticker_pack_publisher_website",
        "sticker_pack_privacy_policy_website",
        "sticker_pack_license_agreement_website",
        "image_data_version",
        "whatsapp_will_not_cache_stickers",
        "animated_sticker_pack"});
    for (StickerPack stickerPack : stickerPackList) {
      MatrixCursor.RowBuilder builder = cursor.newRow();
      builder.add(stickerPack.identifier);
      builder.add(stickerPack.name);
      builder.add(stickerPack.publisher);
      // The icon column carries the tray file name, which clients later request under
      // stickers_asset/<id>/<name>.
      builder.add(stickerPack.trayImageFile);
      builder.add(stickerPack.androidPlayStoreLink);
      builder.add(stickerPack.iosAppStoreLink);
      builder.add(stickerPack.publisherEmail);
      builder.add(stickerPack.publisherWebsite);
      builder.add(stickerPack.privacyPolicyWebsite);
      builder.add(stickerPack.licenseAgreementWebsite);
      builder.add(stickerPack.imageDataVersion);
      // Booleans are stored as 1 or 0 integers because cursors have no boolean type.
      builder.add(stickerPack.whatsappWillNotCacheStickers ? 1 : 0);
      builder.add(stickerPack.animatedStickerPack ? 1 : 0);
    }
    cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  public List<StickerPack> getStickerPacks() {
    // Lazy load on first access; this check is not synchronized, so two threads may each run a
    // load and replace the list in turn.
    if (stickerPacks == null) {
      loadStickerPacks(Objects.requireNonNull(getContext()));
    }

    return stickerPacks;
  }

  public final synchronized void loadStickerPacks(Context context) {
    try {
      // Any parse failure leaves an empty list, so the provider serves no packs instead of failing
      // each request.
      stickerPacks = WAContentFileParser.buildStickerPacks(context);
    }
    catch (Throwable e) {
      e.printStackTrace();
      stickerPacks = new ArrayList<>();
    }
  }

  public final void updateUriMatcher() {
    // Built in a local variable and assigned to the static field only at the end, so concurrent
    // lookups never see a half-filled matcher.
    UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    String authority = WAWhatsAppStickerContentProvider.authority;
    if (!authority.startsWith(Objects.requireNonNull(getContext()).getPackageName())) {
      throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
    }

    // load sticker packs data into the memory
    loadStickerPacks(Objects.requireNonNull(getContext()));

    //base/refresh (reloads sticker packs and rebuilds the matcher)
    uriMatcher.addURI(authority, "refresh", 6);
    //base/metadata (returns the list of all sticker packs)
    uriMatcher.addURI(authority, "metadata", 1);
    //base/metadata/<id> (returns a sticker pack whose identifer is <id>)
    uriMatcher.addURI(authority, "metadata/*", 2);
    //base/stickers/<id> (returns the stickers for a sticker pack whose identifer is <id>)
    uriMatcher.addURI(authority, "stickers/*", 3);

    // Only file names present at this moment are registered, so a pack added later matches only
    // after the next refresh.
    for (StickerPack stickerPack : getStickerPacks()) {
      //base/stickers_asset/<id>/<file_name>
      uriMatcher.addURI(authority, "stickers_asset/" + stickerPack.identifier + "/" + stickerPack.trayImageFile, 5);
      for (Sticker sticker : stickerPack.stickers) {
        //base/stickers_asset/<id>/<file_name>
        uriMatcher.addURI(authority, "stickers_asset/" + stickerPack.identifier + "/" + sticker.imageFile, 4);
      }
    }
    WAWhatsAppStickerContentProvider.uriMatcher = uriMatcher;
  }
}
