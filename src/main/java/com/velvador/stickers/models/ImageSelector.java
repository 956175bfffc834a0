/*
 * Contract for tracking a set of chosen image URIs, with one fixed marker URI standing for the
 * capture action.
 */
package com.velvador.stickers.models;

import android.net.Uri;

import java.util.ArrayList;

public interface ImageSelector
{
    Uri IMAGE_CAPTURE_ACTION = Uri.parse("fake://capture");

    boolean toggleImageUri (Uri uri);

    boolean isSelectedImage (Uri uri);

    ArrayList<Uri> getSelectedImages ();

    boolean maxImageStickers ();

    void onCaptureImage ();

}
