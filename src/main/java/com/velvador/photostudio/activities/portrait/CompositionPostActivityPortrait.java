/*
 * Subclasses CompositionPostActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionPostActivity;

public class CompositionPostActivityPortrait extends CompositionPostActivity
{

}
