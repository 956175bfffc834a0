/*
 * Ad content item built exactly as AdModel is: the constructor passes the id and source straight
 * to the superclass.
 */
package com.velvador.photostudio.models;

import com.velvador.stickers.utils.UtilsCommon;

public class AdScrollModel extends AdModel {
    public static final String TAG = UtilsCommon.getTag(AdScrollModel.class.getSimpleName());
    private static final String TYPE = "ads_scroll";

    public AdScrollModel(long id, AdSource adSource) {
        super(id, adSource);
    }
}
