/*
 * Subclasses ShareActivity with an empty body, inheriting all of its behavior.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.ShareActivity;

public class ShareActivityPortrait extends ShareActivity
{

}
