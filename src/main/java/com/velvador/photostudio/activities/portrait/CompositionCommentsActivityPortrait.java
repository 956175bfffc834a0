/*
 * Subclasses CompositionCommentsActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CompositionCommentsActivity;

public class CompositionCommentsActivityPortrait extends CompositionCommentsActivity
{

}
