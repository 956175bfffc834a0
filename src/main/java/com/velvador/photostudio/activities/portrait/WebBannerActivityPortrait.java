/*
 * Subclasses WebBannerActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.WebBannerActivity;

public class WebBannerActivityPortrait extends WebBannerActivity
{

}
