/*
 * Immutable message carrying a photo id and its new description text, both fixed at construction
 * and exposed as public final fields.
 */
package com.velvador.photostudio.events;

import com.velvador.stickers.utils.UtilsCommon;

public class DescriptionChangedEvent {

    static {
        UtilsCommon.getTag(DescriptionChangedEvent.class.getSimpleName());
    }

    public final long photoId;
    public final String description;

    public DescriptionChangedEvent(long photoId, String description) {
        this.photoId = photoId;
        this.description = description;
    }
}
