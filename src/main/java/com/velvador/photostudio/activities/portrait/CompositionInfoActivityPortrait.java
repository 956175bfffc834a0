/*
 * Subclasses CompositionInfoActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionInfoActivity;

public class CompositionInfoActivityPortrait extends CompositionInfoActivity
{

}
