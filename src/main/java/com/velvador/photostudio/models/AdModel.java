/*
 * Content item for an ad slot, typed "ads", that carries the AdSource it is filled from.
 */
package com.velvador.photostudio.models;

import com.velvador.stickers.utils.UtilsCommon;

public class AdModel extends TypedContent {
    public static final String TAG = UtilsCommon.getTag(AdModel.class.getSimpleName());
    private static final String TYPE = "ads";
    public final AdSource adSource;

    public AdModel(long id, AdSource adSource) {
        super(id, TYPE);
        this.adSource = adSource;
    }
}
