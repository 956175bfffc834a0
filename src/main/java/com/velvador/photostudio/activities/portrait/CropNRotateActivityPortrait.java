/*
 * Subclasses CropNRotateActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CropNRotateActivity;

public class CropNRotateActivityPortrait extends CropNRotateActivity
{

}
