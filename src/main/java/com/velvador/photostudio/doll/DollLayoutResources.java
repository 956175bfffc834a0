/*
 * Pairs a processing result event with a doll layout; the constructor takes the layout but stores
 * only the event.
 */
package com.velvador.photostudio.doll;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

public class DollLayoutResources {
  private static final String TAG = UtilsCommon.makeTag(DollLayoutResources.class.getSimpleName());

  public final ProcessingResultEvent event;

  public DollLayoutResources(Settings.Doll.Layout l, ProcessingResultEvent event) {
    this.event = event;
  }
}
