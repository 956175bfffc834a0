/*
 * Declares two listener interfaces with no methods and a final class whose two constructors take
 * an activity, two flags and two listeners but run no code.
 */
package com.velvador.photostudio.inapp;

import androidx.fragment.app.FragmentActivity;

public final class BillingWrapper {

    public interface OnQueryInventoryListener {
    }

    public interface OnSetupFinishedListener {
    }

    public BillingWrapper() {
    }

    public BillingWrapper(FragmentActivity fragmentActivity, boolean subscription, boolean update, OnSetupFinishedListener listener, OnQueryInventoryListener inventoryListener) {
    }
}
