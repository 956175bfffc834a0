/*
 * Subclasses EditMaskActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.EditMaskActivity;

public class EditMaskActivityPortrait extends EditMaskActivity
{

}
