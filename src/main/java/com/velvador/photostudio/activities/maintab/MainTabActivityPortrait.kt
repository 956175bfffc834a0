/*
 * Separate activity class with unchanged MainTabActivity behaviour; createIntent selects it when
 * Utils.shouldHoldPortrait returns true.
 */
package com.velvador.photostudio.activities.maintab

class MainTabActivityPortrait : MainTabActivity()
