package com.velvador.photostudio.events;

/**
 * The server's answer to a hackathon share request: the share url and post uuid, with the params
 * JSON of the request they answer.
 */
public class HackathonShareEvent {
    public final String shareUri;
    public final String postUuid;
    public final String paramsJson;

    public HackathonShareEvent(String shareUri, String postUuid, String paramsJson) {
        this.shareUri = shareUri;
        this.postUuid = postUuid;
        this.paramsJson = paramsJson;
    }
}
