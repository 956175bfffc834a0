/*
 * Resolver that starts CameraX initialization and ties its outcome to the completer handed in by
 * CallbackToFutureAdapter. Inside a block synchronized on CameraX.a, attachCompleter chains a
 * CameraXInitFunction for the stored CameraX and context after the future in CameraX.e. It then
 * registers a CameraX$1 that holds the completer as a listener on that chain. Both steps use the
 * executor from Maths.J.
 */
package unnamed;

import Jama.util.Maths;

import android.content.Context;

import androidx.camera.core.CameraX;
import androidx.camera.core.impl.utils.futures.FutureChain;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;

import java.util.concurrent.Executor;

public final class CameraXInitResolver implements CallbackToFutureAdapter$Resolver {
    public final CameraX cameraX;
    public final Context context;

    public CameraXInitResolver(CameraX cameraX2, Context context2) {
        this.cameraX = cameraX2;
        this.context = context2;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter$Completer completer) {
        CameraX cameraX2 = this.cameraX;
        Context context2 = this.context;
        synchronized (CameraX.a) {
            Executor executor = Maths.J();
            FutureChain chain = FutureChain.from(CameraX.e).d(new CameraXInitFunction(cameraX2, context2), executor);
            CameraX$1 initCallback = new CameraX$1(completer, cameraX2);
            Executor executor2 = Maths.J();
            chain.addListener(new Futures.CallbackListener<>(chain, initCallback), executor2);
        }
        // The returned string only labels the adapter's future; completion arrives later through
        // the listener registered above.
        return "CameraX-initialize";
    }
}
