/*
 * Builds the sticker pack list that the content provider serves, derived from the saved
 * SNDStickersModel. Only non-null pending images flagged pro are used, and they form at most one
 * pack with the fixed identifier "pl_sticker_tab_pack". Each sticker's file name is the last path
 * segment of its image's cache URI. Any empty required field throws IllegalStateException, which
 * aborts the whole build. With no pro images, an empty list is returned.
 */
package com.velvador.photostudio.wastickers.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WAContentFileParser {

    public static List<StickerPack> buildStickerPacks(Context context) throws IOException, IllegalStateException {
        List<StickerPack> stickerPacks = new ArrayList<>();
        // The Android store link is built from this app's package name and is applied to each pack
        // at the end.
        String defaultPackPlayStoreLink = new StringBuilder("https://play.google.com/store/apps/details?id=")
                .append(context.getPackageName()).toString();

        List<Sticker> stickers = null;
        final SNDStickersModel model = SNDStickersModel.load(context);

        // Remains null when the model has no pending images, which makes the pack-building block
        // below skip.
        ArrayList<WAImage> pendingImages = null;
        if (!UtilsCommon.isEmptyCollection(model.pendingImages)) {
            pendingImages = new ArrayList<>(model.pendingImages.size());
            for (WAImage pendingImage : model.pendingImages) {
                if (pendingImage != null && pendingImage.pro) {
                    pendingImages.add(pendingImage);
                }
            }
        }

        final String android_play_store_link = defaultPackPlayStoreLink;
        final String ios_app_store_link = "https://itunes.apple.com/us/app/sample-app/id000000000";

        if (!UtilsCommon.isEmptyCollection(pendingImages)) {
            final String name = context.getString(R.string.app_name);
            final String identifier = "pl_sticker_tab_pack";
            final String image_file = "pl_sticker_tab_pack.png";
            final String publisher = "Sample Publisher";
            final String license_agreement_website = null;
            final String privacy_policy_website = "http://www.sample.example/policy.php";
            // The pack's data version is read from the "wa_sticker_version" preferences,
            // defaulting to 1, and turned into a string. For example, a stored 3 gives "3".
            final String image_data_version = Integer.toString(
                    context.getSharedPreferences("wa_sticker_version", 0).getInt("int_version", 1));
            final boolean is_whitelisted = false;
            final boolean posting_in_validation = false;

            // A pack holds at most 30 stickers with up to 2 emojis each
            stickers = new ArrayList<>();
            for (WAImage image : pendingImages) {
                // The cap counts only stickers actually added. For example, with 35 pro images of
                // which 2 have no usable cache URI, the first 30 usable ones are taken.
                if (stickers.size() >= 30) {
                    break;
                }

                final String imageFile;
                Uri uri;
                // The cache string is parsed as a URI. A null image, or a URI that is null or
                // empty, leaves imageFile null and skips the image.
                if (image != null && !UtilsCommon.isEmptyUri(uri = Utils.parseUriOrNull(image.cache))) {
                    imageFile = uri.getLastPathSegment();
                } else {
                    imageFile = null;
                }
                if (null == imageFile) {
                    continue;
                }

                List<String> emojis = new ArrayList<>(2);
                if (!UtilsCommon.isEmptyArray(image.emojis)) {
                    // Copies at most the first two emojis. For example, three emojis give the
                    // first two, and none gives an empty list.
                    for (int i = 0; i < image.emojis.length && i < 2; i++) {
                        emojis.add(image.emojis[i]);
                    }
                }


                // A URI whose last path segment is an empty string reaches this point and throws,
                // failing the whole pack rather than skipping one sticker.
                if (TextUtils.isEmpty(imageFile)) {
                    throw new IllegalStateException("sticker image_file cannot be empty");
                }

                stickers.add(new Sticker(imageFile, emojis, image));
            }

            if (TextUtils.isEmpty(identifier)) {
                throw new IllegalStateException("identifier cannot be empty");
            }
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("name cannot be empty");
            }
            if (TextUtils.isEmpty(publisher)) {
                throw new IllegalStateException("publisher cannot be empty");
            }
            if (TextUtils.isEmpty(image_file)) {
                throw new IllegalStateException("tray_image_file cannot be empty");
            }
            // If every pro image was skipped, this throws instead of returning an empty list.
            if (stickers.size() == 0) {
                throw new IllegalStateException("sticker list is empty");
            }

            final StickerPack stickerPack = new StickerPack(
                    identifier,
                    name,
                    publisher,
                    image_file,
                    "publisher@sample.example",
                    "http://www.sample.example/",
                    privacy_policy_website,
                    license_agreement_website,
                    image_data_version,
                    is_whitelisted,
                    posting_in_validation);
            stickerPack.stickers = stickers;
            // totalSize is the sum of sticker sizes, which is 0 for stickers built here because
            // their constructor leaves size unset.
            stickerPack.totalSize = 0;
            for (Sticker sticker : stickers) {
                stickerPack.totalSize += sticker.size;
            }
            stickerPacks.add(stickerPack);
        }

        // Runs over zero or one pack, since at most one pack is ever added above.
        for (StickerPack stickerPack : stickerPacks) {
            stickerPack.androidPlayStoreLink = android_play_store_link;
            stickerPack.iosAppStoreLink = ios_app_store_link;
        }

        return stickerPacks;
    }

}
