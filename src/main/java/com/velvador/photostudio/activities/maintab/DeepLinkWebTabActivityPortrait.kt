/*
 * Distinct activity class that inherits all DeepLinkWebTabActivity behaviour unchanged.
 */
package com.velvador.photostudio.activities.maintab

class DeepLinkWebTabActivityPortrait : DeepLinkWebTabActivity()
