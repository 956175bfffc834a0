/*
 * Subclasses NewPhotoChooserActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;

public class NewPhotoChooserActivityPortrait extends NewPhotoChooserActivity
{

}
