/*
 * Subclasses CompositionRepostsActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionRepostsActivity;

public class CompositionRepostsActivityPortrait extends CompositionRepostsActivity
{

}
