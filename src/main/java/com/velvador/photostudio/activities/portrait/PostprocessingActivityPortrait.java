/*
 * Subclasses PostprocessingActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.PostprocessingActivity;

public class PostprocessingActivityPortrait extends PostprocessingActivity
{

}
