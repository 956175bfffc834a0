/*
 * Subclasses AboutActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.AboutActivity;

public class AboutActivityPortrait extends AboutActivity
{

}
