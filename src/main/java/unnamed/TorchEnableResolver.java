/*
 * Turns a torch on or off request into a future. The resolver queues an EnableTorchTask holding
 * the completer on the torch control's executor d and returns "enableTorch: true" or "enableTorch:
 * false" as the future's debug label.
 */
package unnamed;

import androidx.camera.camera2.internal.TorchControl;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;

public final class TorchEnableResolver implements CallbackToFutureAdapter$Resolver {
    public final TorchControl torchControl;
    public final boolean enable;

    public TorchEnableResolver(TorchControl torchControl, boolean enable) {
        this.torchControl = torchControl;
        this.enable = enable;
    }

    @Override
    public final Object a(CallbackToFutureAdapter$Completer completer) {
        TorchControl torchControl = this.torchControl;
        boolean enable = this.enable;
        // Completing the future is left to the queued task; this method returns immediately,
        // before the torch state changes.
        torchControl.d.execute(new EnableTorchTask(torchControl, completer, enable));
        return "enableTorch: " + enable;
    }
}
