/*
 * Capture-result listener that watches for a result matching the current focus and metering
 * settings, then completes the pending future once. Each result's AF mode is compared with the
 * expected mode. The AF, AE and AWB regions read from its request are each passed to
 * FocusMeteringControl.g together with a stored field of the control. It returns true only when
 * every check passes.
 */
package unnamed;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.FocusMeteringControl;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;

import java.util.Objects;

public final class FocusMeteringResultListener implements Camera2CameraControlImpl.CaptureResultListener {
    public final int afMode;
    public final FocusMeteringControl focusMeteringControl;

    public FocusMeteringResultListener(FocusMeteringControl focusMeteringControl2, int mode) {
        this.focusMeteringControl = focusMeteringControl2;
        this.afMode = mode;
    }

    @Override
    public final boolean onCaptureResult(TotalCaptureResult totalCaptureResult) {
        boolean matches;
        FocusMeteringControl focusMeteringControl2 = this.focusMeteringControl;
        int mode = this.afMode;
        Objects.requireNonNull(focusMeteringControl2);
        Integer num = (Integer) totalCaptureResult.get(CaptureResult.CONTROL_AF_MODE);
        CaptureRequest request = totalCaptureResult.getRequest();
        MeteringRectangle[] meteringRectangleArr = (MeteringRectangle[]) request.get(CaptureRequest.CONTROL_AF_REGIONS);
        MeteringRectangle[] meteringRectangleArr2 = (MeteringRectangle[]) request.get(CaptureRequest.CONTROL_AE_REGIONS);
        MeteringRectangle[] meteringRectangleArr3 = (MeteringRectangle[]) request.get(CaptureRequest.CONTROL_AWB_REGIONS);
        // All four checks must pass; for example, a matching mode with differing AE regions gives
        // false.
        if (num.intValue() != mode || !FocusMeteringControl.g(meteringRectangleArr, focusMeteringControl2.p) || !FocusMeteringControl.g(meteringRectangleArr2, focusMeteringControl2.q) || !FocusMeteringControl.g(meteringRectangleArr3, focusMeteringControl2.r)) {
            matches = false;
        } else {
            matches = true;
        }
        if (!matches) {
            return false;
        }
        // The completer is cleared after set, so a later matching result cannot complete it again;
        // when it is already null, a match still returns true.
        CallbackToFutureAdapter$Completer<Void> completer = focusMeteringControl2.t;
        if (completer != null) {
            completer.set((Void) null);
            focusMeteringControl2.t = null;
        }
        return true;
    }
}
