/*
 * Reacts to package broadcasts, taking the package name from the intent's data URI. A broadcast
 * without data is ignored. For a package under the sticker-group prefix, an ACTION_PACKAGE_ADDED
 * broadcast also opens SticksCollection, with the package name passed as installed_pkg.
 */
package com.velvador.stickers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvador.stickers.activity.SticksCollection;
import com.velvador.stickers.data.StickerCollectionSource;

/**
 * Any change to a package starting with "com.velvador.stickers_group." notifies observers of the
 * sticker collection URI.
 */
public class StickInstallReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getAction() + "; "
                + intent.getData() + "; replacing:"
                + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        String pkg = null;
        Uri data = intent.getData();
        if(data!=null){
            // For a package: URI, the encoded scheme-specific part is the bare package name.
            pkg = data.getEncodedSchemeSpecificPart();
        } else {
            return;
        }
        if (pkg != null) {
            String pack = "com.velvador.stickers_group.";
            if (pkg.startsWith(pack)) {
                context.getContentResolver().notifyChange(StickerCollectionSource.CONTENT_URI, null);
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    Intent intnt = new Intent(context, SticksCollection.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // context. CLEAR_TOP together with SINGLE_TOP reuses an existing
                    // SticksCollection instead of stacking a new one.
                    intnt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intnt.putExtra("installed_pkg", pkg);
                    context.startActivity(intnt);
                }
            }
        }
    }
}
