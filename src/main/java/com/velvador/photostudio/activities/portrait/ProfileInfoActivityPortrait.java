/*
 * Subclasses ProfileInfoActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.ProfileInfoActivity;

public class ProfileInfoActivityPortrait extends ProfileInfoActivity
{

}
