/*
 * Marker event with no fields, so only its type carries meaning for receivers.
 */
package com.velvador.photostudio.events;

import com.velvador.stickers.utils.UtilsCommon;

public class ProfileChangedEvent {

    static {
        UtilsCommon.getTag(ProfileChangedEvent.class.getSimpleName());
    }
}
