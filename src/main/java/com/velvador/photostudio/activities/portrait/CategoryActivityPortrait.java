/*
 * Subclasses CategoryActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.CategoryActivity;

public class CategoryActivityPortrait extends CategoryActivity
{

}
