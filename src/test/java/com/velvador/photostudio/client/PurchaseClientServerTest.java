package com.velvador.photostudio.client;

import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import com.velvador.photostudio.models.SubscriptionState;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The billing stand-in's unpaid answer, through the app's purchases client, is no active subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseClientServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void theUnpaidAnswerIsNoActiveSubscription() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PurchaseAPI.PurchaseInfo info = PurchaseClient.getClient(context).subscriptions(context.getPackageName(), "sku", "token").execute().body();
        SubscriptionState state = new SubscriptionState(context, "sku", false, info, null, null, "token");
        assertNotEquals(SubscriptionState.STATE_ACTIVE, state.state);
    }
}
