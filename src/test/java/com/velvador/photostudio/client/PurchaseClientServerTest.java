package com.velvador.photostudio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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

import okhttp3.OkHttpClient;
import retrofit2.Response;

/** The purchases client against the billing stand-in: a subscription reads as unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseClientServerTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void subscriptionIsAnsweredUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PurchaseAPI api = PurchaseClient.createNewClient(context, new OkHttpClient.Builder());

        Response<PurchaseAPI.PurchaseInfo> response = api.subscriptions(context.getPackageName(), "sku", "token").execute();
        assertTrue(response.isSuccessful());
        PurchaseAPI.PurchaseInfo info = response.body();
        assertEquals(Integer.valueOf(0), info.paymentState);
        assertEquals(Boolean.FALSE, info.autoRenewing);

        SubscriptionState state = new SubscriptionState(context, "sku", false, info, null, null, "token");
        assertNotEquals(SubscriptionState.STATE_ACTIVE, state.state);
    }
}
