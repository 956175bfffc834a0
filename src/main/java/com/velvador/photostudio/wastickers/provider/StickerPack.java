package com.velvador.photostudio.wastickers.provider;

import java.util.List;

/**
 * One sticker pack as WhatsApp reads it from WAWhatsAppStickerContentProvider: the metadata
 * columns of the pack list, its stickers and their total size.
 */
public class StickerPack {
    public final String identifier;
    public final String name;
    public final String publisher;
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    public final String imageDataVersion;
    public final boolean whatsappWillNotCacheStickers;
    public final boolean animatedStickerPack;

    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    public List<Sticker> stickers;
    public long totalSize;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                       String licenseAgreementWebsite, String imageDataVersion,
                       boolean whatsappWillNotCacheStickers, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.whatsappWillNotCacheStickers = whatsappWillNotCacheStickers;
        this.animatedStickerPack = animatedStickerPack;
    }
}
