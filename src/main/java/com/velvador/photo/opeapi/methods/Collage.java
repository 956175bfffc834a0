/*
 * Collage request whose params string is built from the template name, optional text, every extras
 * entry and an animation flag, each pair after the template name formatted by the shared param
 * helper.
 */
package com.velvador.photo.opeapi.methods;

import android.os.Bundle;
import android.text.TextUtils;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.utils.UtilsCommon;

public class Collage extends AnimationAvailableMethod {

    public final String templateName;
    public final String text;
    public final Bundle extras;

    public Collage(String templateName, String text, boolean animated, Bundle extras) {
        super(animated);
        this.templateName = templateName;
        this.text = text;
        this.extras = extras;
    }

    @Override
    public String getName() {
        return "collage";
    }

    @Override
    public String getParams() {
        // The template name always comes first and is written directly, so a null name gives
        // "template_name=null;".
        StringBuilder ret = new StringBuilder("template_name=" + templateName + ";");
        if (!TextUtils.isEmpty(text)) {
            ret.append(AppHelpers.param("text", text));
        }
        // Extras are emitted in the bundle's key iteration order, with each value passed to the
        // helper as a plain object.
        if (!UtilsCommon.isBundleEmpty(extras)) {
            for (String key : extras.keySet()) {
                ret.append(AppHelpers.param(key, extras.get(key)));
            }
        }
        // The animation pair is added only when animated; a still collage leaves it out instead of
        // sending false.
        if (animated) {
            ret.append(AppHelpers.param("animation", animated));
        }
        return ret.toString();
    }
}
