/*
 * Wraps one WASticker combo as a SplitTask that yields a ProcessingResultEvent or a Throwable,
 * keeping the combo's id and a ProcessorState slot that starts null.
 */
package com.velvador.photostudio.wastickers.services;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.services.processing.SplitTask;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.stickers.utils.UtilsCommon;

public class SNDStickersProcessingSplitTask extends SplitTask<WASticker, ProcessingResultEvent, Throwable> {

  public static final String logTag = UtilsCommon.getLogTag(SNDStickersProcessingSplitTask.class.getSimpleName());
  /**
   * Read once from the combo at construction, so this value stays fixed even if the combo's field
   * changes later.
   */
  public final int comboId;
  public ProcessorState processorState;

  public SNDStickersProcessingSplitTask(WASticker stickerCombo) {
    super(stickerCombo);
    comboId = stickerCombo.comboId;
  }
}
