/*
 * Runnable that either fails a future completer or sends the camera a single capture request that
 * sets CONTROL_AE_PRECAPTURE_TRIGGER. It reads the FocusMeteringControl from the control impl's j
 * field, and that control's d flag picks the path. On the d-true path it builds a CaptureConfig
 * holding one Camera2ImplConfig option and attaches a FocusMeteringControl$2 callback that is
 * given the completer. It then submits the config as a one-element list through t on the control's
 * a field.
 */
package unnamed;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.FocusMeteringControl;
import androidx.camera.core.impl.AutoValue_Config_Option;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;

import java.util.Collections;
import java.util.List;

public final class Camera2FocusMeteringRunnable
        implements Runnable {

    public final Camera2CameraControlImpl focusControl;
    public final CallbackToFutureAdapter$Completer completer;

    public Camera2FocusMeteringRunnable(Camera2CameraControlImpl focusControl,
                                        CallbackToFutureAdapter$Completer completer) {
        this.focusControl = focusControl;
        this.completer = completer;
    }

    @Override
    public void run() {
        Camera2CameraControlImpl camera2CameraControl =
                focusControl;

        CallbackToFutureAdapter$Completer
                callbackToFutureAdapterCompleter =
                completer;

        FocusMeteringControl fmControl =
                camera2CameraControl.j;

        boolean isActive2 =
                fmControl.d;
        if (!isActive2) {
            // A null completer means no caller is waiting on a result, so the inactive path then
            // does nothing.
            boolean containerCallback =
                    callbackToFutureAdapterCompleter !=
                            null;
            if (containerCallback) {
                // Nothing is sent to the camera on this path; the waiting future is told about the
                // inactive camera only through failCompleter.
                StringUtils
                        .failCompleter(
                                "Camera is not active.",
                                callbackToFutureAdapterCompleter);
            }
        } else {
            // single AE precapture trigger request
            CaptureConfig.Builder builder =
                    new CaptureConfig.Builder();
            builder.c = 1;
            builder.e = true;

            MutableOptionsBundle bundle =
                    MutableOptionsBundle
                            .A();

            CaptureRequest.Key<Integer> key =
                    CaptureRequest
                            .CONTROL_AE_PRECAPTURE_TRIGGER;

            // 1 is the value of CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, which starts
            // the precapture sequence.
            Integer integer = 1;

            Config.Option<Integer> captureRequestOption =
                    Camera2ImplConfig.s;

            // The option id is this prefix plus the key name, e.g.
            // "camera2.captureRequest.option.android.control.aePrecaptureTrigger", and the
            // CaptureRequest.Key itself is passed as the option's token.
            StringBuilder optionKeyBuilder =
                    StringUtils
                            .newStringBuilder(
                                    "camera2.captureRequest.option.");

            String keyName =
                    key.getName();
            StringBuilder append =
                    optionKeyBuilder.append(keyName);
            String optionKey =
                    append.toString();
            Class cls =
                    Object.class;
            AutoValue_Config_Option<Object> autoValueOption =
                    new AutoValue_Config_Option<Object>(
                            optionKey,
                            cls,
                            key);

            // The trigger value goes into the mutable bundle first; only then is the bundle passed
            // to OptionsBundle.z and wrapped in Camera2ImplConfig, so the value must be set before
            // this step.
            bundle.C(autoValueOption, MutableOptionsBundle.t, integer);
            OptionsBundle optionsBundle =
                    OptionsBundle.z(bundle);
            Camera2ImplConfig camera2ImplConfig =
                    new Camera2ImplConfig(optionsBundle);
            builder.c(camera2ImplConfig);

            // On the active path this runnable never completes the completer itself; it only hands
            // it to FocusMeteringControl$2.
            FocusMeteringControl$2 fmControl2 =
                    new FocusMeteringControl$2(fmControl,
                            callbackToFutureAdapterCompleter);
            builder.b(fmControl2);

            CaptureConfig captureConfig = builder.d();
            List<CaptureConfig> singletonList = Collections.singletonList(captureConfig);
            // The request is submitted as a one-element list, so exactly one capture config goes
            // out per run.
            fmControl.a.t(singletonList);
        }
    }
}
