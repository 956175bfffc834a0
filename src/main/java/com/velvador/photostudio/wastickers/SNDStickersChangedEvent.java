/*
 * Event posted on the EventBus after the sticker model is saved; it keeps no data.
 */
package com.velvador.photostudio.wastickers;

public class SNDStickersChangedEvent
{
    public SNDStickersChangedEvent(SNDStickersModel model)
    {

    }
}
