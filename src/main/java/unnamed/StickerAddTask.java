/*
 * Writes a stickers model to file through the manager while holding the manager's lock for the
 * whole write. Other code that synchronizes on the same lock cannot interleave with that write.
 */
package unnamed;

import com.velvador.photostudio.wastickers.SNDStickersManager;
import com.velvador.photostudio.wastickers.SNDStickersModel;

public final class StickerAddTask implements Runnable {
    public final SNDStickersManager manager;
    public final SNDStickersModel model;

    public StickerAddTask(SNDStickersManager proxy, SNDStickersModel model) {
        manager = proxy;
        this.model = model;
    }

    @Override
    public final void run() {
        SNDStickersManager proxy = manager;
        SNDStickersModel stickersModel = model;

        synchronized (proxy.lock) {
            proxy.writeToFile(stickersModel);
        }
    }
}
