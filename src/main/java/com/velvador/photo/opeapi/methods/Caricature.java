/*
 * Caricature request whose name is animated_caricature or caricature, depending on the animated
 * flag, with a single type parameter.
 */
package com.velvador.photo.opeapi.methods;

import java.util.Locale;

public class Caricature extends AnimationAvailableMethod {

    public final String type;

    public Caricature(String type, boolean animated) {
        super(animated);
        this.type = type;
    }

    @Override
    public String getName() {
        return animated ? "animated_caricature" : "caricature";
    }

    @Override
    public String getParams() {
        // For example, type "2" yields "type=2;".
        return String.format(Locale.US, "type=%s;", type);
    }
}
