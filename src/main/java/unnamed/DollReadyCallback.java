package unnamed;

import com.velvador.photostudio.doll.DollProcessor;

/** Told each time one doll combo has its result (the combo id). */
public interface DollReadyCallback extends DollProcessor.OnReadyCallback {
    void onReady(int comboId);
}
