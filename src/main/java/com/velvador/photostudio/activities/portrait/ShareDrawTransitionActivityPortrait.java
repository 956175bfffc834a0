/*
 * Subclasses ShareDrawTransitionActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.draw.ShareDrawTransitionActivity;

public class ShareDrawTransitionActivityPortrait extends ShareDrawTransitionActivity
{

}
