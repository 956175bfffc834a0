/*
 * Continuation that counts down the given CountDownLatch once each time a Task it is attached to
 * completes, whatever the task's result or failure, and returns null.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

public final class CountDownContinuation implements Continuation {
  public final CountDownLatch latch;

  public CountDownContinuation(CountDownLatch latch) {
    this.latch = latch;
  }

  @Override
  public final Object then(Task task) {
    latch.countDown();
    return null;
  }

}
