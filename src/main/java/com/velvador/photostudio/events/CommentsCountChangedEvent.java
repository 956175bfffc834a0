/*
 * Immutable message pairing a photo id with its new comment count; both values are fixed at
 * construction and read straight from the public fields.
 */
package com.velvador.photostudio.events;

import com.velvador.stickers.utils.UtilsCommon;

public class CommentsCountChangedEvent {

    static {
        UtilsCommon.getTag(CommentsCountChangedEvent.class.getSimpleName());
    }

    public final long photoId;
    public final int commentsCount;

    public CommentsCountChangedEvent(long photoId, int commentsCount) {
        this.photoId = photoId;
        this.commentsCount = commentsCount;
    }
}
