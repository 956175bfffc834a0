/*
 * Holds only the cloud messaging log tag, built by the common tag helper.
 */
package com.velvador.photostudio.services;

import com.velvador.stickers.utils.UtilsCommon;

public class CloudMessaging {

    public static final String logTag = UtilsCommon.getTag(CloudMessaging.class.getSimpleName());
}
