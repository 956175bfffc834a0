/*
 * Subclasses CompositionEditActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionEditActivity;

public class CompositionEditActivityPortrait extends CompositionEditActivity
{

}
