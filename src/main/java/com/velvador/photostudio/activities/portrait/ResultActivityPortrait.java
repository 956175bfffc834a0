/*
 * Subclasses ResultActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.ResultActivity;

public class ResultActivityPortrait extends ResultActivity
{

}
