/*
 * Subclasses NeuroPortraitLayoutActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;

public class NeuroPortraitLayoutActivityPortrait extends NeuroPortraitLayoutActivity
{

}
