/*
 * Session event carrying a combo URL string, which is set once at construction.
 */
package com.velvador.photostudio.events;

public class WebComboBuilderShareEvent extends BaseEvent {

    public final String comboUrl;

    public WebComboBuilderShareEvent(double sessionId, String comboUrl) {
        super(sessionId);
        this.comboUrl = comboUrl;
    }
}
