package com.velvador.stickers.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The sticker editor packs what to retake into one request code and reads it back on the result. */
public class RetakeTest {

    @Test
    public void requestCodeCarriesTargetActionAndResultApart() {
        int code = Retake.ResultType.STICKER.getFlag() | Retake.TargetType.STICKER.getFlag()
                | Retake.ActionType.ADD_NEW.getFlag();
        assertEquals(Retake.ResultType.STICKER, Retake.ResultType.fromFlag(code));
        assertEquals(Retake.TargetType.STICKER, Retake.TargetType.fromFlag(code));
        assertEquals(Retake.ActionType.ADD_NEW, Retake.ActionType.fromFlag(code));

        code = Retake.ResultType.BG_COLLECTION.getFlag() | Retake.TargetType.BG.getFlag()
                | Retake.ActionType.EDIT.getFlag();
        assertEquals(Retake.ResultType.BG_COLLECTION, Retake.ResultType.fromFlag(code));
        assertEquals(Retake.TargetType.BG, Retake.TargetType.fromFlag(code));
        assertEquals(Retake.ActionType.EDIT, Retake.ActionType.fromFlag(code));
        // Request codes must fit in the low 16 bits.
        assertEquals(0, code & ~0xFFFF);
        assertNull(Retake.ResultType.fromFlag(Retake.TargetType.STICKER.getFlag()));
    }
}
