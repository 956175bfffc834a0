/*
 * Subclasses CompositionTagActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionTagActivity;

public class CompositionTagActivityPortrait extends CompositionTagActivity
{

}
