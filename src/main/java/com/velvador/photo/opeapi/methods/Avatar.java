/*
 * Avatar effect request: its name is the fixed animated_effect, its single parameter is the
 * template name, and it reuses the parent's XML rendering; the parent's animated flag is set to
 * true.
 */
package com.velvador.photo.opeapi.methods;

import java.util.Locale;

public class Avatar extends AnimationAvailableMethod {

    public final String templateName;

    public Avatar(String templateName, boolean animated) {
        super(true);
        this.templateName = templateName;
    }

    @Override
    public String getName() {
        return "animated_effect";
    }

    @Override
    public String getParams() {
        // For example, templateName "x" yields "template_name=x;"; Locale.US keeps the formatting
        // independent of the device locale.
        return String.format(Locale.US, "template_name=%s;", templateName);
    }

    @Override
    public String toXml() {
        return new StringBuilder().append(super.toXml()).toString();
    }
}
