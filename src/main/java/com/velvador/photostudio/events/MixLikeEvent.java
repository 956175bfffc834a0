/*
 * Immutable message with a photo id, its like count and whether it is liked, all fixed at
 * construction and read from public final fields.
 */
package com.velvador.photostudio.events;

import com.velvador.stickers.utils.UtilsCommon;

public class MixLikeEvent {

    static {
        UtilsCommon.getTag(MixLikeEvent.class.getSimpleName());
    }

    public final long photoId;
    public final int likeCount;
    public final boolean liked;

    public MixLikeEvent(long photoId, int likeCount, boolean liked) {
        this.photoId = photoId;
        this.likeCount = likeCount;
        this.liked = liked;
    }
}
