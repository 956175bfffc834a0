/*
 * Empty activity that adds no behavior to the platform Activity.
 */
package com.velvador.photostudio.activities

import android.app.Activity

@Suppress("unused")
class ProBannerActivityPortrait : Activity()
