/*
 * Holds the integer resource id of the login activity's layout as a constant.
 */
package com.jaltatec.instagramhelper;

public final class R$layout {

	public static final int instagram_helper_login_activity = 2131558575;

}
