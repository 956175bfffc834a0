package com.velvador.photostudio.utils.web;

import android.content.Context;

/**
 * The combo builder's error report (see WebComboErrorSender): sends errorMessage to url.
 */
public class WebComboBuilderUtilsTask extends WebComboErrorSender {
    public WebComboBuilderUtilsTask(String url, String errorMessage, Context context) {
        super(url, errorMessage, context);
    }
}
