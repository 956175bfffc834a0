/*
 * Holds the integer resource id of the login web view as a constant.
 */
package com.jaltatec.instagramhelper;

public final class R$id {

	public static final int insta_login_webview = 2131362377;

}
