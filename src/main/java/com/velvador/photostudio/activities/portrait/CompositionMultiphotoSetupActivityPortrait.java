/*
 * Subclasses CompositionMultiphotoSetupActivity with an empty body, so all of its behavior is
 * inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionMultiphotoSetupActivity;

public class CompositionMultiphotoSetupActivityPortrait extends CompositionMultiphotoSetupActivity
{

}
