package com.velvador.photostudio.utils.web;

import android.content.Context;

/**
 * The combo builder's error report (see WebComboBuilderUtils$1): sends errorMessage to url.
 */
public class WebComboBuilderUrlCheck extends WebComboBuilderUtils$1 {
    public WebComboBuilderUrlCheck(String url, String errorMessage, Context context) {
        super(url, errorMessage, context);
    }
}
