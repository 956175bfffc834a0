/*
 * Holds a subscription's state string together with its trial flag, cancel reason, sku and token.
 * The PurchaseInfo constructor derives the state from the payment state, expiry time, auto-renew
 * flag and cancel reason, compared against a given or current date; the other constructors set the
 * state directly. The static helpers read the last stored state through getLastSubsState and
 * derive sku, token, state, reason and trial or cancel checks from it. isImportantStateChanges
 * decides whether a new state differs meaningfully from an earlier one, and equals and hashCode
 * cover all five fields.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.velvador.photostudio.client.PurchaseAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;

public class SubscriptionState {

    public static final String STATE_ACTIVE = "active";
    public static final String STATE_CANCELLED = "cancelled";
    public static final String STATE_EXPIRED = "expired";
    public static final String STATE_IN_GRACE = "in_grace";
    public static final String STATE_ON_HOLD = "on_hold";
    public static final String STATE_PAUSED = "paused";
    public static final String STATE_UNKNOWN_STATE = "unknown";
    private static final String REASON_REPLACED = "replaced";
    private static final String REASON_BILLING = "billing";
    private static final String REASON_DEVELOPER = "developer";
    private static final String REASON_USER = "user";
    private static final String REASON_UNKNOWN = "unknown";
    /**
     * Holds one of the State constants; isTrial and cancelReason stay null when no purchase info
     * was given.
     */
    @State
    public String state;
    public Boolean isTrial;
    public Integer cancelReason;
    public String sku;
    public String token;

    public SubscriptionState() {
    }

    /**
     * Example: with paymentState 1, an expiry before today, autoRenewing true and
     * considerAutoRenew null, the state becomes paused; with autoRenewing false it becomes
     * expired.
     */
    public SubscriptionState(Context ctx, @Nullable String sku, boolean postTrial,
                             @Nullable PurchaseAPI.PurchaseInfo purchaseInfo, @Nullable Date today,
                             @Nullable Boolean considerAutoRenew, String token) {
        this.sku = sku;
        this.token = token;
        // Only sku and token are kept here; isTrial and cancelReason remain null.
        if (purchaseInfo == null) {
            this.state = STATE_UNKNOWN_STATE;
            return;
        }
        isTrial = isTrial(ctx, purchaseInfo);
        cancelReason = purchaseInfo.cancelReason;
        // Without a payment state or expiry, only postTrial, the trial flag and whether a cancel
        // reason exists decide. For example, not post-trial, not trial and cancelReason 0 gives
        // expired, while the same case with no reason gives unknown.
        if (purchaseInfo.paymentState == null || purchaseInfo.expiryTimeMillis == null) {
            if (!postTrial && !isTrial) this.state = purchaseInfo.cancelReason != null ? STATE_EXPIRED : STATE_UNKNOWN_STATE;
            else this.state = purchaseInfo.cancelReason != null ? STATE_CANCELLED : STATE_ACTIVE;
            return;
        }

        final Date expiry = new Date(purchaseInfo.expiryTimeMillis);
        // A caller may pass a fixed date; null falls back to the current time.
        if (today == null) today = Calendar.getInstance().getTime();
        // Uses a strict comparison, so a date equal to the expiry does not count as expired.
        final boolean expired = today.after(expiry);
        // Passing false for considerAutoRenew forces false; null or true defers to
        // purchaseInfo.autoRenewing, where null counts as false.
        final boolean autoRenewing = (considerAutoRenew == null || considerAutoRenew)
                && purchaseInfo.autoRenewing != null && purchaseInfo.autoRenewing;

        switch (purchaseInfo.paymentState) {
            // payment pending
            case 0:
                // cancel reason 0: cancelled by the user
                if (postTrial && cancelReason != null && cancelReason == 0) {
                    this.state = STATE_CANCELLED;
                } else {
                    // A pending payment past expiry is on hold; before expiry it is in grace only
                    // after a trial, otherwise unknown.
                    this.state = expired ? STATE_ON_HOLD : postTrial ? STATE_IN_GRACE : STATE_UNKNOWN_STATE;
                }

                break;

            // payment received, free trial
            case 1:
            // paymentState 2 is handled like 1, but it also made isTrial true above, which matters
            // for the unexpired branch.
            case 2:
                if (expired) {
                    this.state = autoRenewing ? STATE_PAUSED : STATE_EXPIRED;
                } else {
                    // An unexpired purchase that is neither post-trial nor a trial still ends up
                    // expired. For example, paymentState 1 with postTrial false gives expired.
                    if (postTrial || isTrial)
                        this.state = autoRenewing ? STATE_ACTIVE : STATE_CANCELLED;
                    else
                        this.state = STATE_EXPIRED;
                }
                break;

            // Any paymentState other than 0, 1 or 2 yields unknown.
            default:
                this.state = STATE_UNKNOWN_STATE;
        }
    }

    /**
     * Leaves isTrial and cancelReason null, so isTrial() reports false.
     */
    public SubscriptionState(String sku, boolean active, String token) {
        this.sku = sku;
        this.token = token;
        this.state = active ? STATE_ACTIVE : STATE_CANCELLED;
    }

    /**
     * The state is stored as given, without checking it against the State constants.
     */
    public SubscriptionState(String sku, @State String state, String token) {
        this.sku = sku;
        this.token = token;
        this.state = state;
    }

    @Nullable
    public static SubscriptionState getLastSubsState(Context ctx) {
        return null;
    }

    /**
     * Returns the subs state Cancellation reason. A value indicating the reason the
     * user has cancelled the subscription. Possible values are:
     * 0. User cancelled the subscription
     * 1. Subscription was cancelled by the system, for example because of a
     * billing problem
     * 2. Subscription was replaced with a new subscription
     * 3. Subscription was cancelled by the developer
     * The absence of this value indicates that the subscription
     * was not canceled.
     */
    @Nullable
    public static String getReason(Context ctx) {
        SubscriptionState lastSubsState = getLastSubsState(ctx);
        // Null when there is no last state or it has no cancel reason.
        return lastSubsState == null ? null : subsReason(lastSubsState.cancelReason);
    }

    @Nullable
    public static String getSku(Context ctx) {
        SubscriptionState lastSubsState = getLastSubsState(ctx);
        return lastSubsState == null ? null : lastSubsState.sku;
    }

    @Nullable
    public static @State String getState(Context ctx) {
        SubscriptionState lastSubsState = getLastSubsState(ctx);
        return lastSubsState == null ? null : lastSubsState.state;
    }

    @Nullable
    public static String getToken(Context ctx) {
        SubscriptionState lastSubsState = getLastSubsState(ctx);
        return lastSubsState == null ? null : lastSubsState.token;
    }

    public static boolean isCancelled(Context ctx) {
        // Using the constant's equals means a null state yields false.
        return STATE_CANCELLED.equals(getState(ctx));
    }

    /**
     * Returns <code>true</code> if the last subscription state is cancelled
     * and belongs to the given sku.
     */
    public static boolean isCancelled(Context ctx, String sku) {
        // The sku must be non-null, because sku.equals is called; it is reached only when the
        // state is cancelled.
        return isCancelled(ctx) && sku.equals(getSku(ctx));
    }

    public static boolean isCancelledTrial(Context ctx) {
        return isTrial(ctx) && isCancelled(ctx);
    }

    private static boolean isImportantStateChanges(final @State String oldState,
                                                   final @State String newState) {
        // Returns true only when the new state is active or cancelled and the old state is empty,
        // the opposite of active and cancelled, or one of expired, on hold, paused or unknown. For
        // example, in_grace to active gives false, paused to cancelled gives true, and active to
        // active gives false.
        if (TextUtils.isEmpty(newState) ||
                !(STATE_ACTIVE.equals(newState) || STATE_CANCELLED.equals(newState)))
            return false;
        if (TextUtils.isEmpty(oldState))
            return true;

        //consider canceled-active, active-canceled as significant changes
        if ((STATE_ACTIVE.equals(oldState) && STATE_CANCELLED.equals(newState)))
            return true;
        if ((STATE_ACTIVE.equals(newState) && STATE_CANCELLED.equals(oldState)))
            return true;

        //else consider changes from expired, on hold, paused or unknown states as significant changes
        switch (oldState) {
            case STATE_EXPIRED:
            case STATE_ON_HOLD:
            case STATE_PAUSED:
            case STATE_UNKNOWN_STATE:
                return true;
        }
        return false;
    }

    public static boolean isTrial(Context ctx) {
        SubscriptionState lastSubsState = getLastSubsState(ctx);
        return lastSubsState != null && lastSubsState.isTrial();
    }

    public static boolean isTrial(Context ctx, PurchaseAPI.PurchaseInfo info) {
        // Only paymentState 2 counts as a trial; a null payment state gives false.
        return info.paymentState !=null && info.paymentState == 2;
    }

    @Nullable
    private static String subsReason(@Nullable Integer reason) {
        // Integers outside 0 to 3 map to "unknown"; for example, 5 gives "unknown".
        if (reason == null) return null;
        switch (reason) {
            case 0:
                return REASON_USER;
            case 1:
                return REASON_BILLING;
            case 2:
                return REASON_REPLACED;
            case 3:
                return REASON_DEVELOPER;
        }
        return REASON_UNKNOWN;
    }

    /**
     * Returns an analytics event value for the current subscription state, or
     * "unknown_state" if this state is not known.
     */
    public String getAnalyticsSubsState() {
        // The state must be non-null, because a switch on a null String throws
        // NullPointerException; note that active maps to "ok" rather than its stored value.
        switch (this.state) {
            case STATE_EXPIRED:
                return "expired";

            case STATE_ACTIVE:
                return "ok";

            case STATE_IN_GRACE:
                return "in_grace_period";

            case STATE_ON_HOLD:
                return "on_hold";

            case STATE_PAUSED:
                return "paused";

            case STATE_CANCELLED:
                return "cancelled";

            default:
                return "unknown_state";
        }
    }

    /**
     * other is treated as the earlier state and this object as the newer one. A null other has a
     * null sku, so any non-null sku here counts as a change; a sku change alone is enough.
     */
    public boolean isImportantStateChanges(@Nullable SubscriptionState other) {
        String otherSku = other == null ? null : other.sku;
        String otherState = other == null ? null : other.state;
        return !TextUtils.equals(otherSku, sku) ||
                isImportantStateChanges(otherState, state);
    }

    public boolean isOnHold() {
        return STATE_ON_HOLD.equals(this.state);
    }

    public boolean isPaused() {
        return STATE_PAUSED.equals(this.state);
    }

    public boolean isTrial() {
        // Null-safe unboxing, so a missing flag reads as false.
        return isTrial != null && isTrial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubscriptionState that = (SubscriptionState) o;

        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        if (isTrial != null ? !isTrial.equals(that.isTrial) : that.isTrial != null) return false;
        if (cancelReason != null ? !cancelReason.equals(that.cancelReason) : that.cancelReason != null)
            return false;
        if (token != null ? !token.equals(that.token) : that.token != null) return false;
        return sku != null ? sku.equals(that.sku) : that.sku == null;
    }

    @Override
    public int hashCode() {
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (isTrial != null ? isTrial.hashCode() : 0);
        result = 31 * result + (cancelReason != null ? cancelReason.hashCode() : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }

    @StringDef({STATE_CANCELLED, STATE_ACTIVE, STATE_UNKNOWN_STATE, STATE_EXPIRED, STATE_PAUSED, STATE_IN_GRACE, STATE_ON_HOLD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }
}
