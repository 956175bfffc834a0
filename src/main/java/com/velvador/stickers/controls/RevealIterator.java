/*
 * Steps a ClipPainter's playback through its stroke end times, writing each one to
 * painter.playbackTime as well as returning it. actionIndex and strokeIndex point at the next
 * stroke, and offset sums the durations of the actions already finished.
 */
package com.velvador.stickers.controls;

import java.util.Iterator;

/**
 * Each next() sets painter.playbackTime to the following stroke end time, in order. Example:
 * timestamps {100, 200}, duration 200, then {50}, gives 100, 200, 250.
 */
public class RevealIterator implements Iterator<Integer> {

    public final ClipPainter painter;

    public int actionIndex;
    public int strokeIndex;
    public int offset;

    public RevealIterator(final ClipPainter painter) {
        this.painter = painter;
        actionIndex = 0;
        strokeIndex = 0;
        offset = 0;
    }

    @Override
    public boolean hasNext() {
        // True while the current action has a stroke left, or while any later action exists, even
        // one without timestamps.
        return painter.actions.size() > actionIndex && (painter.actions.size() > actionIndex + 1 || painter.actions.get(actionIndex).timestamps.length > strokeIndex);
    }

    @Override
    public Integer next() {
        if (painter.actions.size() > actionIndex && painter.actions.get(actionIndex).timestamps.length > strokeIndex) {
            final AbsStickersPainter.Action a = painter.actions.get(actionIndex);
            int result = offset + a.timestamps[strokeIndex];
            if (a.timestamps.length > strokeIndex + 1) {
                strokeIndex++;
            } else {
                actionIndex++;
                strokeIndex = 0;
                offset += a.getDuration();
            }
            painter.playbackTime = result;
            return painter.playbackTime;
        }
        // Returns null without advancing when the current action has no stroke left.
        return null;
    }
}
