/*
 * Subclasses WebPhotoChooserActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.WebPhotoChooserActivity;

public class WebPhotoChooserActivityPortrait extends WebPhotoChooserActivity
{

}
