/*
 * Subclasses MainActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.MainActivity;

public class MainActivityTablet extends MainActivity
{

}
