/*
 * Subclasses CompositionEffectActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionEffectActivity;

public class CompositionEffectActivityPortrait extends CompositionEffectActivity
{

}
