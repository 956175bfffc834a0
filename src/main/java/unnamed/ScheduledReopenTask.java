/*
 * When scheduledReopen.p is false, checks through Maths.r that the camera's internal state is
 * REOPENING and then calls r(true) on the camera. When p is true, it does nothing.
 */
package unnamed;

import Jama.util.Maths;

import androidx.camera.camera2.internal.Camera2CameraImpl;

public final class ScheduledReopenTask implements Runnable {
    public final Camera2CameraImpl.StateCallback.ScheduledReopen scheduledReopen;

    public ScheduledReopenTask(Camera2CameraImpl.StateCallback.ScheduledReopen scheduledReopen) {
        this.scheduledReopen = scheduledReopen;
    }

    @Override
    public final void run() {
        Camera2CameraImpl.StateCallback.ScheduledReopen scheduledReopen = this.scheduledReopen;
        if (!scheduledReopen.p) {
            Maths.r(scheduledReopen.this$1.this$0.r == Camera2CameraImpl.InternalState.REOPENING, null);
            scheduledReopen.this$1.this$0.r(true);
        }
    }
}
