/*
 * Source-retained annotation whose String constants name the places a web banner can appear, such
 * as on launch, before a result or during processing, with _pro variants of several. The compiler
 * discards the annotation, so it only marks which strings a field or parameter may hold. Code
 * holding a placement sees the constant's value, not its name.
 */
package com.velvador.photostudio.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WebBannerPlacement {
    /**
     * Several names differ from their values; for example, CHINA_PRIVACY is privacy and HIGH_LOAD
     * is highload.
     */
    String PRERESULT_PRO = "preresult_pro";
    String POSTDOWNLOAD_PRO = "postdownload_pro";
    String ON_LAUNCH = "on_launch";
    String NATIVE_CELL = "native_cell";
    String DOLL_PRO_STYLE = "pro_style";
    String DOLL_PRO_LAYOUT = "pro_layout";
    String DOLL_PRO_VARIANT = "pro_variant";
    String PRO_TUTORIAL = "pro_tutorial";
    String PRO_COMBO = "pro_combo";
    String POSTDOWNLOAD = "postdownload";
    String PRERESULT = "preresult";
    String PROCESSING = "processing";
    String PROCESSING_PRO = "processing_pro";
    String POSTPROCESSING = "postprocessing";
    String POSTPROCESSING_PRO = "postprocessing_pro";
    String WEB_PROCESSING = "web_processing";
    String WEB_PROCESSING_PRO = "web_processing_pro";
    String HIGH_LOAD = "highload";
    String PROEFFECT = "proeffect";
    String NAVDRAW = "navdraw";
    String NAVBARBUT = "navbarbut";
    String CHINA_PRIVACY = "privacy";
    String KEYBOARD = "keyboard";
    String SMART_RESULT = "smart_result";
    String SMART_SHARING = "smart_sharing";
    String WATERMARK = "watermark";
    String GOPRO_DUMMY = "gopro_dummy";
    String NEURO_PORTRAIT_GUIDE = "ai-drawing__guide";
    String NEURO_PORTRAIT_ANOTHER = "ai-drawing__try-another";
}
