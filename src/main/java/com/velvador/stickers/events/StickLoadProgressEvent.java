package com.velvador.stickers.events;

/**
 * Progress of a sticker pack download: progress of max files.
 */
public class StickLoadProgressEvent {
    public final int max;
    public final int progress;

    public StickLoadProgressEvent(int max, int progress) {
        this.max = max;
        this.progress = progress;
    }
}
