/*
 * Subclasses UserProfileActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.UserProfileActivity;

public class UserProfileActivityPortrait extends UserProfileActivity
{

}
