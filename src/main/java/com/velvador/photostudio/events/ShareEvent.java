/*
 * Session event describing a share: a silent flag, image and file URIs, an Intent and a share
 * item. All fields are final and set in the constructor, and since none depends on another, the
 * assignment order does not matter.
 */
package com.velvador.photostudio.events;

import android.content.Intent;
import android.net.Uri;

import com.velvador.photostudio.models.AppShareItem;

public class ShareEvent
        extends BaseEvent {

    public final boolean silent;
    public final Uri imageUri;
    public final Uri fileUri;
    public final Intent intent;
    public final AppShareItem shareItem;

    public ShareEvent(
            double sessionId,
            boolean silent,
            Uri imageUri,
            Uri fileUri,
            Intent intent,
            AppShareItem shareItem) {

        super(sessionId);
        this.silent = silent;
        this.imageUri = imageUri;
        this.intent = intent;
        this.shareItem = shareItem;
        this.fileUri = fileUri;
    }
}
