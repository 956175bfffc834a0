/*
 * Subclasses DollActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.doll.DollActivity;

public class DollActivityPortrait extends DollActivity
{

}
