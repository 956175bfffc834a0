/*
 * Subclasses ResultDrawActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.draw.ResultDrawActivity;

public class ResultDrawActivityPortrait extends ResultDrawActivity
{

}
