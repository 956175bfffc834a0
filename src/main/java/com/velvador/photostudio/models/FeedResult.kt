package com.velvador.photostudio.models

/**
 * One load of a feed: the items so far and the id of the last doc, which the next page starts
 * after (null when there is no further page).
 */
class FeedResult(val list: MutableList<TypedContent>?, val nextOffsetId: Long?)
