/*
 * Decides whether a given sticker pack identifier is allowed by one of two target messaging
 * packages. isIdentifierWhitelisted first checks that the package is installed and enabled. It
 * then looks up a provider named by the package plus whitelistProviderSuffix and queries its
 * is_whitelisted path with this app's authority and the identifier. isWhitelisted reports only
 * whether either package is enabled.
 */
package com.velvador.photostudio.wastickers.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public class WAWhitelistCheck {

  /**
   * Copied from the provider's static field when this class is initialized; later changes to that
   * field are not picked up here.
   */
  public static String authority = WAWhatsAppStickerContentProvider.authority;

  public static String whatsAppPackage = "com.whatsapp";
  public static String whatsAppBusinessPackage = "com.whatsapp.w4b";
  public static String whitelistProviderSuffix = ".provider.sticker_whitelist_check";
  public static String whitelistPath = "is_whitelisted";
  public static String resultColumn = "result";

  public static boolean isWhitelisted(PackageManager pm) {
    return isWhatsAppEnabled(pm) || isWhatsAppBusinessEnabled(pm);
  }

  public static boolean isPackageEnabled(String packageName, PackageManager pm) {
    try {
      ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
      // An installed but disabled package counts as not enabled; an uninstalled one throws
      // NameNotFoundException and also yields false.
      return applicationInfo != null && applicationInfo.enabled;
    }
    catch (PackageManager.NameNotFoundException ignored) {}
    return false;
  }

  public static boolean isWhatsAppEnabled(PackageManager pm) {
    return isPackageEnabled(whatsAppPackage, pm);
  }

  public static boolean isWhatsAppBusinessEnabled(PackageManager pm) {
    return isPackageEnabled(whatsAppBusinessPackage, pm);
  }

  public static boolean isIdentifierWhitelisted(Context context, String identifier, String packageName) {
    PackageManager pm = context.getPackageManager();
    // A missing or disabled package makes the method return true at the end, since its list cannot
    // apply; only an enabled package is asked.
    if (isPackageEnabled(packageName, pm)) {
      String whitelistAuthority = packageName + whitelistProviderSuffix;
      // An enabled package that has no list provider answers false.
      if (pm.resolveContentProvider(whitelistAuthority, PackageManager.GET_META_DATA) == null) {
        //not whitelisted
        return false;
      }

      Uri uri = new Uri.Builder()
          .scheme("content")
          .authority(whitelistAuthority)
          .appendPath(whitelistPath)
          .appendQueryParameter("authority", authority)
          .appendQueryParameter("identifier", identifier)
          .build();

      try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          // getColumnIndexOrThrow raises IllegalArgumentException if the reply lacks the result
          // column; any value other than 1 counts as not listed.
          int result = cursor.getInt(cursor.getColumnIndexOrThrow(resultColumn));
          return result == 1;
        }
      }
      // Reached for a null cursor or one with no rows.
      return false;
    }
    // the package is not enabled, so its whitelist is not taken into account
    return true;
  }
}
