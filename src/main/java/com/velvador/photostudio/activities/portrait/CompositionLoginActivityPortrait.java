/*
 * Subclasses CompositionLoginActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionLoginActivity;

public class CompositionLoginActivityPortrait extends CompositionLoginActivity
{

}
