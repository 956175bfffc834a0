/*
 * Subclasses WebShareActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.WebShareActivity;

public class WebShareActivityPortrait extends WebShareActivity
{

}
