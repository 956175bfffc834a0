/*
 * Subclasses WebBannerTestActivity without adding or overriding any members.
 */
package com.velvador.photostudio.activities.portrait

import com.velvador.photostudio.activities.WebBannerTestActivity

class WebBannerTestActivityPortrait : WebBannerTestActivity() {
}
