/*
 * A Runnable bound to one FirebaseMessaging instance that calls the instance's h method only when
 * the b check on its k field returns true at run time.
 */
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class AutoInitRunnable implements Runnable {

    public final FirebaseMessaging messaging;

    public AutoInitRunnable(FirebaseMessaging messaging) {
        this.messaging = messaging;
    }

    @Override
    public final void run() {
        FirebaseMessaging messaging = this.messaging;
        if(messaging.k.b()) {
            messaging.h();
        }
    }
}
