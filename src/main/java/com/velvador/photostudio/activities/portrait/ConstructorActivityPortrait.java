/*
 * Subclasses ConstructorActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.ConstructorActivity;

public class ConstructorActivityPortrait extends ConstructorActivity
{

}
